/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a field and in a private SharedPreferences file, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any ContextWrapper. A successful load or expansion
 * replaces the static loadedPlaylist and is passed to AudioService. A save writes whatever
 * loadedPlaylist holds at that moment, so a load, expansion or setLoadedPlaylist must come first.
 * Cancel requests are handled in onStartCommand on the main thread, so they can reach work that is
 * already running.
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

public class Radio111191_PlaylistManager
    extends IntentService
{
    /**
     * Shared prefix for action and broadcast names; getPrefix exposes it, and PREFERENCES_NAME is
     * cut from it.
     */
    private static final String PREFIX =
        "com.fenvanix.washingtonusa.Radio111191.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.fenvanix.washingtonusa.PlaylistManager.";

    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still being processed.
     */
    public static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";
    /**
     * Needs loadedPlaylist to be set and the four resource-array extras; saving the result also
     * needs EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND"; // can also save the expanded playlist
    static final String ACTION_LOAD =
        PREFIX + "action.LOAD";
    static final String ACTION_SAVE =
        PREFIX + "action.SAVE";

    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    static final String ACTION_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the caller knows them.
     */
    static final String ACTION_ERROR =
        PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Zero or negative turns the age check off; when the extra is absent, onHandleIntent uses
     * 86400000 ms.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three hold resource IDs of string arrays read by the expand action; each
     * defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, which a receiver can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    /**
     * Drops the trailing dot, so the file is named
     * "com.fenvanix.washingtonusa.Radio111191.PlaylistManager".
     */
    private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.lastIndexOf('.'));

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; successful loads and expansions write it, and
     * save and expand read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader, whether it is reading or saving; onStartCommand and onDestroy
     * mark it CANCELLED from the main thread while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and not cleared, so later loads in this instance, and later
     * expansions with a playlist loaded, also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio111191_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Radio111191_PlaylistManager");
    }

    // A convenience method; builds a load request without an age limit.
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Radio111191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check in loadPlaylist, while an absent extra would mean a
        // one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when reading is cancelled or fails, when the playlist is stale, or when the
     * file is missing or unreadable; each also records a status. On success the playlist is also
     * handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null)
        {
            try
            {
                // Taken before reading, so the age is measured from when the request began rather
                // than from when reading ended.
                final long start = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // Give up if reading was cancelled or failed
                if (playlistIo.isCancelled() || playlistIo.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // A positive max age rejects playlists that are too old
                // or dated in the future.
                if (maxAgeMilliSecs > 0)
                {
                    // Example: start 10,000 and timestamp 9,000 give an age of 1,000, accepted for
                    // any max age of at least 1,000; a timestamp of 11,000 gives -1,000 and is
                    // STALE.
                    long ageMillis = start - playlistIo.timestamp;
                    if ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistIo.getPlaylist(this);
                // FRESH is recorded only after the age check passes, and AudioService is told
                // before onHandleIntent broadcasts the load.
                updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe)
            {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a general load error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
                // status.
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by any instance, or UNKNOWN when nothing has been stored
     * yet; the stored text is an enum name written by updateStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences debugPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((debugPrefs != null) && (debugPrefs.contains(STATUS)))
        {
            String statusName = debugPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets other code provide the playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null and empty names are both rejected before anything is written, and the error
        // broadcast then carries ERROR_SAVING.
        final boolean validFilename = (filename != null) && (!"".equals(filename));
        if ((playlist == null) || (!validFilename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist and is stored in playlistIo; because status is
        // SAVING, onDestroy leaves it uncancelled.
        playlistIo = new Playlist.PlaylistLoader(playlist);

        if (playlistIo == null)
        {
            // Should never happen!
            return;
        }

        try
        {
            // If this throws, the SAVED status and broadcast are skipped and the catch below
            // reports ERROR_SAVING.
            playlistIo.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);
            // Broadcast a note to any listeners that
            // our playlist has been saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a receiver calling readStatus after the next broadcast sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences debugPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor debugEditor = null;
        if (debugPrefs != null)
        {
            debugEditor = debugPrefs.edit();
            if (debugEditor != null)
            {
                debugEditor.putString(STATUS, status.name());
                debugEditor.commit();
            }
        }
    }

    /**
     * Sends the status field as it is at send time, so callers record the failing status first; a
     * null filename or ID is left out.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so any component can ask without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)   ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * An expansion also counts as saving, because ACTION_EXPAND may save its result.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)    ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a running or pending load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistIo != null)
            {
                if (playlistIo.isRunning() || playlistIo.isPending())
                {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // A running or pending expansion is always cancelled when the service is destroyed.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 to turn the age check off; without the extra the limit
                // is one day.
                long maxAgeMilliSecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                if ((filename == null) || ("".equals(filename)))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loading, so a cancel that arrived during the read replaces
                // whatever loadPlaylist recorded; for example, ERROR_LOADING becomes
                // CANCELLED_LOADING.
                if ( (cancelled)
                   ||(playlistIo != null && playlistIo.isCancelled())
                   ||(expander   != null && expander.isCancelled())
                   )
                {
                    // Oops
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // Broadcast a note to any listeners that
                        // our playlist has been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Broadcast a note to any listeners that
                    // our playlist has NOT loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist recorded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                String[] files  = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                // Works from a local copy of the shared reference, so a setLoadedPlaylist call
                // during expansion does not change which playlist is expanded.
                Playlist original = loadedPlaylist;
                Playlist expanded = null;
                if (original != null)
                {
                    playlistID = original.id;

                    int filesResID      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when EXTRA_SAVE_AFTER_EXPANDING is
                    // true.
                    boolean saveAfterExpanding =
                                (!"".equals(filename))
                            &&
                                (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before this point ends the request before any resources
                    // are read.
                    if (cancelled)
                    {
                        // Oops
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so onStartCommand or onDestroy
                            // can cancel it while it runs; it is created with the original's id
                            // and name.
                            expander = new Playlist.PlaylistExpander(
                                    original.id, original.name);

                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);

                                // Carries the original's files, titles, descriptions and track types
                                // over to the expanded playlist.
                                expander.files = original.files;
                                expander.titles   = original.titles;
                                expander.descriptions     = original.descriptions;
                                expander.trackTypes    = original.trackTypes;

                                // Expands using the four arrays read from resources above, then
                                // build produces the new Playlist.
                                expanded = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }

                    // Checked again because a cancel may arrive while expand runs; in that case
                    // the result is discarded and loadedPlaylist is not replaced.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // Oops
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expanded != null)
                    {
                        // Order: record EXPANDED, tell AudioService, replace loadedPlaylist,
                        // broadcast, then optionally save.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // Broadcast a note to any listeners that
                        // our playlist has been expanded.
                        if (expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast and sends its own SAVED or error
                            // broadcast, so status moves from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // Nothing loaded to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If nothing has been loaded, savePlaylist records ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here.
                // See onStartCommand, which immediately cancels
                // a running load, save or expansion.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent joins the worker's queue,
     * so the cancel flags reach the loader or expander that onHandleIntent is using now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistIo != null)
                {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued; when its turn
                // comes, onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
