/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by local broadcast. onHandleIntent dispatches on the action. LOAD reads
 * a file through Playlist.PlaylistLoader and checks its age. EXPAND feeds string-array resources
 * and the current playlist's tracks to Playlist.PlaylistExpander. SAVE writes the current
 * playlist. Each step records its status both in a volatile field and in shared preferences, so
 * the static readStatus helpers can query it from any context. A CANCEL intent takes effect in
 * onStartCommand on the main thread, while a load or expansion may still be running.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111155_PlaylistManager extends IntentService
{

    /**
     * Mirrors the last value passed to saveStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the loader or expander that the
     * worker thread is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND intents handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist outlives each service instance and is what
     * EXPAND, SAVE and getCurrentPlaylist callers see.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without the extra,
     * onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent i = new Intent("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.LOAD", null, context, Radio111155_PlaylistManager.class);
        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader ends cancelled or
     * failed. A failure saves ERROR_LOADING; after a cancel no status is saved here, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before load starts, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while it is loading.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
            	long lastModified;
                // Taken before loading, so the age is measured from when the load started, not
                // from when it finished.
                final long beforeTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    lastModified = playlistLoader.timestamp;
                    // Despite its name, this holds the file's age at load start. With a max age of
                    // 86400000, a file modified two hours earlier gives 7200000 and is accepted. A
                    // timestamp in the future gives a negative value and counts as stale.
                    long timeRemaining;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || ((timeRemaining = beforeTimestamp - lastModified) >= 0L && timeRemaining <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                    saveStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2)
            {
                ex2.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Moves the status to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING with an ERROR broadcast. A null playlist, a null or empty path, or an
     * IOException all reach the error path.
     */
    private void savePlaylist(final Playlist playlist, final String path)
    {
        if (playlist != null && path != null && !"".equals(path))
        {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader while the status is SAVING means onDestroy will not mark
            // this writer cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, path);
                saveStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", path);
                localBroadcastManager.sendBroadcast(i);
                // Without this return, a successful save would fall through to the ERROR_SAVING
                // path below.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * Reads the name written by saveStatus and returns UNKNOWN when nothing has been saved yet.
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.fenvanix.washingtonusa.Radio111155.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(final ContextWrapper cw)
    {
        final PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper cw)
    {
        final PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first, then the value is written with commit(), which writes synchronously,
     * so readStatus sees it as soon as this returns.
     */
    private void saveStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences.Editor editor;
        final SharedPreferences prefs = getSharedPreferences("com.fenvanix.washingtonusa.Radio111155.PlaylistManager", 0);
        if (prefs != null && (editor = prefs.edit()) != null)
        {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * The status extra comes from the field, so callers call saveStatus before this. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null)
        {
            i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null)
        {
            i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast in onHandleIntent goes
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless the status is SAVING, so an
        // in-progress save is left alone; a running or pending expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; CANCEL intents also arrive here but
     * do nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.LOAD".equals(action))
            {
            	String filename;
                // LOADING is saved before the filename is checked, so an empty filename passes
                // through LOADING before ending as ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result. A load cancelled through onStartCommand
                    // yields null, but it is reported as CANCELLED_LOADING rather than
                    // PLAYLIST_NOT_LOADED. A cancelled expander left from an earlier EXPAND also
                    // makes this load count as cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory("android.intent.category.DEFAULT");
                            // Set only after a load that succeeded and was not cancelled, and
                            // before the broadcast, so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        final Intent i = new Intent();
                        i.setAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.EXPAND".equals(action))
            {
                saveStatus(PlaylistStatus.EXPANDING);
                // success only records that a current playlist existed; with none, the status ends
                // as ERROR_EXPANDING with an ERROR broadcast that has no extras.
                boolean success = false;
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                	success = true;
                    final String origPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename2 = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, and savePlaylist then ends as ERROR_SAVING.
                    final boolean save = !"".equals(filename2) && intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                    	expandedPlaylist = null;
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                            	// getStringArray throws Resources.NotFoundException for 0 or for
                            	// any id that names no string array.
                            	String[] files = resources.getStringArray(filesResId);
                            	String[] titles = resources.getStringArray(titlesResId);
                            	String[] descriptions = resources.getStringArray(descriptionsResId);
                            	String[] types = resources.getStringArray(trackTypesResId);
                            	
                            	// The expander starts from the current playlist's own track
                            	// arrays; expand then receives the four resource arrays and build
                            	// produces the new playlist.
                            	playlistExpander.files = playlist.files;
                            	playlistExpander.titles = playlist.titles;
                            	playlistExpander.trackTypes = playlist.trackTypes;
                            	playlistExpander.descriptions = playlist.descriptions;
                            	
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // A cancel from onStartCommand or onDestroy during expand takes precedence
                    // over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, origPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // The order is status EXPANDED, AudioService notified, current playlist
                        // replaced and PLAYLIST_EXPANDED sent, then the optional save moves the
                        // status on to SAVED or ERROR_SAVING.
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent i2 = new Intent();
                            i2.setAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            i2.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i2);
                        }
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename2);
                        }
                    }
                    else
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, origPlaylistId);
                    }
                }
                // Because success becomes true whenever a current playlist existed, this runs only
                // when there was none.
                if (!success)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is saved here and again inside savePlaylist; a null current playlist ends
                // as ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int startFlags, final int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, before the intent is
        // queued, so CANCEL reaches a load or expansion that is already running. The CANCEL intent
        // is still passed to super and queued.
        if (intent != null && "com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, startFlags, startId);
    }

    public Radio111155_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Radio111155_PlaylistManager");
    }

	/**
	 * Common prefix of the action and broadcast strings used above.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.washingtonusa.Radio111155.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}
}
