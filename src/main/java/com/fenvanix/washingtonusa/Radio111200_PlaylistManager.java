/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, choosing the work by intent action. Each step writes a PlaylistStatus name into a
 * private SharedPreferences file, which other components poll through readStatus and its helpers.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status. A
 * loaded or expanded playlist becomes the static current playlist, which later expand and save
 * requests read. A cancel intent is caught in onStartCommand before it is queued, and it flags the
 * manager, the loader and the expander so the running job ends with a cancelled status.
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

public class Radio111200_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned during an expand request and kept afterwards, so the cancellation check after a
     * later load still sees the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class. Once set, later loads end as
     * CANCELLED_LOADING, and later expands that find a current playlist end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; it is written after a successful load or
     * expand and read as the input to expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcast;

    public Radio111200_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Radio111200_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((p != null) && p.contains(PLAYLIST_STATUS_PREF)) {

            result = PlaylistStatus.valueOf(p.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {

        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the instance field, so callers need no
     * service instance, only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = readStatus(context);

        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = readStatus(context);

        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the load succeeded and the data is fresh. Other paths return
     * null after storing STALE, NOT_FOUND or ERROR_LOADING. A cancelled load stores nothing and
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the load, so the age is measured from when the load began.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed load sets ERROR_LOADING; onHandleIntent checks for cancellation afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {

                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long dataAge = currentTime - loader.timestamp;

                // A maxAge of zero or less turns the check off. Otherwise a timestamp in the
                // future (negative age) or older than maxAge counts as stale; for example, maxAge
                // 86400000 with data 90000000 ms old gives STALE.
                if ((maxAge > 0) && ((dataAge < 0) || (dataAge > maxAge))) {

                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent checks for cancellation and
                // sends the loaded broadcast.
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

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast that carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // Set again here because the expand path calls this method while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();

                i.setAction(PLAYLIST_SAVED_BROADCAST);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);

                localBroadcast.sendBroadcast(i);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is updated before the request moves on to
     * its next step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;

        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (p != null) {

            SharedPreferences.Editor edit = p.edit();

            if (edit != null) {

                edit.putString(Radio111200_PlaylistManager.PLAYLIST_STATUS_PREF, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Callers set the status first, so the broadcast's EXTRA_STATUS tells the receiver which
     * failure occurred; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();

        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Prefix for the broadcast action names below; the EXTRA keys use a different prefix.
     */
    public static String getPrefix() {

        return "com.fenvanix.washingtonusa.Radio111200.PlaylistManager.";
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed before any intent is handled, since every outcome path sends through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent has no action, so nothing is done and no status is written.
        if (intent == null) {

            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Stored before validation so pollers see the request as in progress; the
            // missing-filename check below overwrites it.
            setStatus(PlaylistStatus.LOADING);

            // Load playlist file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent passes
            // 0, which turns the staleness check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            // Cancellation is checked only after the load returns, so a cancel during loading
            // discards even a loaded playlist that AudioService has already been told about.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If neither the playlist manager nor the loader nor the expander has been cancelled:
            if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

                if (playlist != null) {

                    // Broadcast a message indicating that the playlist has been loaded
                    if (playlist != null) {

                        Intent i = new Intent();

                        i.setAction(PLAYLIST_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcast.sendBroadcast(i);
                    }
                } else {

                    // If the playlist wasn't loaded, broadcast a 'playlist not loaded' message
                    Intent i = new Intent();

                    i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    localBroadcast.sendBroadcast(i);
                }
            } else {

                // If the playlist manager, the loader or the expander has been cancelled, broadcast an error
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // The filename is included so receivers can tell which load was cancelled.
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            // Expansion builds a new playlist from the current playlist's tracks plus four
            // string-array resources whose ids come from the intent.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist != null) {

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                // Each id is 0 when its extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked once before expanding; a cancel that arrives during expansion is caught
                // through the expander below.
                if (cancelled) {

                    // If the playlist manager has been cancelled, broadcast an error
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;

                } else if ((playlist == null) || ((resources = getResources()) == null) || ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null)) {

                    // If the expander isn't initialised properly, the expanded playlist stays null

                } else {

                    // Expand the current playlist with the tracks from the resource arrays
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    expander.files = playlist.files;
                    expander.titles = playlist.titles;
                    expander.descriptions = playlist.descriptions;
                    expander.trackTypes = playlist.trackTypes;

                    // Any result is thrown away below if the expander reports that it was
                    // cancelled.
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }

                // onStartCommand or onDestroy can cancel the expander on the main thread while
                // expand runs.
                if ((expander != null) && expander.isCancelled()) {

                    // If the expander has been cancelled, broadcast an error
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast, and the optional save runs only
                    // after both.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent i = new Intent();

                        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcast.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {

                    // Reached when getResources returned null or the expander produced a null
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {

                // With no current playlist there is nothing to expand, so the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist overwrites this with SAVING again or with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // If no playlist has been loaded, expanded or set, this is null and the save fails
            // with ERROR_SAVING.
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
     * while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {

            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        if (ACTION_CANCEL.equals(action)) {

            cancelled = true;

            if (loader != null) {

                // The loader is cancelled by setting its state field directly, while the expander
                // uses its cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // After the flags are set the service stops; onDestroy then cancels a loader or
            // expander that is still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is not cancelled, so a save in progress is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {

            if (loader.isRunning() || loader.isPending()) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Passes maxAge 0, which turns off the staleness check in loadPlaylist, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111200_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * onHandleIntent dispatches on these actions; CANCEL takes effect in onStartCommand.
     */
    static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.CANCEL";

    /**
     * Private preferences file holding the single STATUS key written by setStatus.
     */
    static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111200.PlaylistManager";

    static final String PLAYLIST_STATUS_PREF = "STATUS";

    static final String PLAYLIST_LOADED_BROADCAST = Radio111200_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED_BROADCAST = Radio111200_PlaylistManager.getPrefix() +"broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_SAVED_BROADCAST = Radio111200_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String PLAYLIST_EXPANDED_BROADCAST = Radio111200_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Error broadcasts carry the status name in EXTRA_STATUS.
     */
    static final String PLAYLIST_ERROR_BROADCAST = Radio111200_PlaylistManager.getPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    /**
     * Ids of string-array resources read during expansion.
     */
    static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    /**
     * Compared, in milliseconds, against the age computed from the loader timestamp.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
