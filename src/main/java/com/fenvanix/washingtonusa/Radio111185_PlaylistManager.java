/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts that carry the file name, the
 * playlist id or the status. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static helpers can read progress from any ContextWrapper without
 * a service instance. A successful load or expansion is kept in the static loadedPlaylist, which
 * later EXPAND and SAVE requests read, so a load has to finish first for those requests to have
 * anything to work on. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander through volatile fields shared with the worker thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 * <p/>
 */
public class Radio111185_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError and the NOT_LOADED broadcast send its name to receivers.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance: successful LOAD and EXPAND requests set
     * it, and EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by every load and every save, so onStartCommand and onDestroy always reach
     * whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so it is null before then; every result and error broadcast goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is handed to IntentService for its worker thread; the in-memory status starts as
     * UNKNOWN while the stored one keeps whatever was last written.
     */
    public Radio111185_PlaylistManager() {
        super("Radio111185_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value; the enum name is stored so readStatus can map it back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvanix.washingtonusa.Radio111185.PlaylistManager", 0);
        final SharedPreferences.Editor editor;
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * Falls back to UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.fenvanix.washingtonusa.Radio111185.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Mark the task as cancelled so any loops will exit safely.
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is not touched; in every other status a
            // running loader is flagged CANCELLED.
            if (loader != null && (loader.isRunning() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that asks this service to load the given playlist file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
        // default that onHandleIntent uses when the extra is absent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio111185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast string is built from getActionPrefix(), so senders and receivers
     * must use the same prefix; the extras below use their own fixed prefix instead.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the "Radio111185" part.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return "com.fenvanix.washingtonusa.Radio111185.PlaylistManager.";
    }

    /**
     * Returns the playlist left by the last successful load or expansion, or null;
     * setLoadedPlaylist lets other code replace it directly.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Determines if the Playlist Manager is already loading or expanding a playlist.
     *
     * @param context Context.
     * @return True if a playlist is already being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last setStatus of any instance,
        // including one destroyed mid-task, since onDestroy writes no status.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a Playlist object from the playlist file.
     *
     * @param playlistFilename Name of the playlist file.
     * @param maxAgeMillisecs  Maximum age of the file; 0 or less accepts any age.
     * @return The playlist, or null if loading was cancelled, failed or the file is stale.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Returns null without changing the status when cancelled, leaving onHandleIntent to
        // record CANCELLED_LOADING; failure and staleness each set their own status before
        // returning null.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this request
                // began.
                long t0 = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before
                // t0, age is 90000000, over the limit, so the result is STALE; a timestamp after
                // t0 gives a negative age and is STALE too, and a maxAgeMillisecs of 0 skips the
                // check.
                long age = t0 - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; an EXPAND with
        // saving requested but no filename extra ends here.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced with one wrapping this playlist, so a CANCEL arriving
        // during the save reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failure status before calling; the
     * file name and id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(Radio111185_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(Radio111185_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // An absent or empty file name fails as ERROR_LOADING without creating a loader.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs );
                    // Checked before the result is used, so a CANCEL that arrived during loading
                    // wins even if loadPlaylist still returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent result = new Intent();
                        if (playlist != null) {
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, playlistFilename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        broadcastManager.sendBroadcast(result);
                    } else {
                        Intent result = new Intent();

                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, playlistFilename);

                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist loaded by an earlier request; with none, the
                // request ends as ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four resource ids must be supplied, because each one is read with
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(Radio111185_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio111185_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio111185_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio111185_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, while a missing (null) one leaves the
                    // extra in force and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra(Radio111185_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // Playlist is already loaded and cached at this point so it can
                    // just be expanded in process memory.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Read the resource arrays to create the fully
                        // expanded playlist.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the loaded playlist's own arrays, and
                                // expand() combines them with the four resource arrays before
                                // build() produces a new playlist.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;

                                expanded = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand() overrides any result it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order: status EXPANDED, AudioService notified, loadedPlaylist replaced
                        // and broadcast, then the optional save moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        // Broadcast expansion complete.
                        if (expanded != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        // Optionally save the expanded playlist for next time.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String playlistFilename = intent.getStringExtra(Radio111185_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is currently held statically, which may be an expanded
                // one.
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when an intent arrives, before IntentService queues it, so
        // CANCEL takes effect while a task is still running on the worker thread; the CANCEL
        // intent itself is still queued and does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id ends the service even if other requests are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
