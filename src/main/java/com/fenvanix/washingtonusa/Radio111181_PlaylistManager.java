/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so static helpers such as getStatus and isLoading can
 * read progress from any component without a service instance. The static currentPlaylist links
 * the actions: a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread checks.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111181_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static so it outlives the service, which an IntentService stops once its queue is empty;
     * other components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio111181_PlaylistManager()
    {
        super("Radio111181_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent for this service with a maximum age of 0, which turns the
     * staleness check in loadPlaylist off, so a stored file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.LOAD", null, context, Radio111181_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file or throws. Only a
     * cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus playliststatus;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The clock is read before the load, so the time spent loading is not counted in
                // the file's age.
                long milliSecsNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now,
                    // milliSecsAgo is 90000, which is over the limit, so the status becomes STALE
                    // and null is returned.
                    long milliSecsAgo = milliSecsNow - playlistLoader.timestamp;
                    // With a positive maximum age, files from the future or older than the limit are stale
                    if(maxAgeMillis > 0L && (milliSecsAgo < 0L || milliSecsAgo > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On a cancelled load, onHandleIntent's isCancelled check turns the null returned
                // here into CANCELLED_LOADING.
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND rather than ERROR_LOADING.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the value setStatus committed and falls back to UNKNOWN when none is stored; valueOf
     * would throw IllegalArgumentException on a string that is not a constant name, but setStatus
     * writes only status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs;
        status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences("com.fenvanix.washingtonusa.Radio111181.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    /**
     * Matches the start of this class's action and broadcast names, but not the extra keys, which
     * lack the Radio111181 segment.
     */
    public static String getPrefix()
    {
        return "com.fenvanix.washingtonusa.Radio111181.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio111181_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Every path ends in one broadcast: PLAYLIST_SAVED with the filename on success, or ERROR with
     * status ERROR_SAVING when the playlist is null, the filename is null or empty, or save throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with a save-mode loader; because the status is SAVING,
            // onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value; the field copy feeds broadcastError and the PLAYLIST_NOT_LOADED
     * extra.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvanix.washingtonusa.Radio111181.PlaylistManager", 0);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every caller sets the status first, because the STATUS extra carries the current status and
     * is the only sign of which operation failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, so isLoading and isSaving both return true while an expand runs.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them; onCreate runs before any onHandleIntent call that uses it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is flagged CANCELLED, but not while the status is SAVING, so a save in
        // progress is not interrupted.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status is.
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                // Only an intent without this extra gets the positive default limit; intents from
                // createLoadIntent carry 0.
                long maxAgeMillis = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                // A missing or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast without touching the loader.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over a result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING if the flag or either worker was cancelled
                // meanwhile.
                if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only after a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else
                {
                    // Reached when loadPlaylist returned null without cancellation; the STATUS
                    // extra then holds the reason set there, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else
            if("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist
                // call; without one the request ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The old id is kept so that cancellation and error broadcasts name the playlist
                // that was being expanded.
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // Each of these four extras must hold the id of a string array resource, since all
                // four are read below with getStringArray.
                int filesRes = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRes = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesRes = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                // An empty filename skips the save, but a null filename still passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(playlistExpander != null)
                        {
                            String files[] = resources.getStringArray(filesRes);
                            String titles[] = resources.getStringArray(titlesRes);
                            String descriptions[] = resources.getStringArray(descriptionsRes);
                            String tracktypes[] = resources.getStringArray(typesRes);
                            // The expander is given the current playlist's arrays before expand
                            // receives the resource arrays, and build produces the new playlist.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;
                            newPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(newPlaylist != null)
                {
                    // On success the status becomes EXPANDED, AudioService is told,
                    // currentPlaylist is replaced and PLAYLIST_EXPANDED is sent; an optional save
                    // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if(saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if("com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else
            {
                "com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for
     * onHandleIntent, so a CANCEL reaches a load or expand already running on the worker thread.
     * The CANCEL intent is still passed to super and queued, and onHandleIntent then does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.fenvanix.washingtonusa.Radio111181.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
