/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a status both in a
 * field and in a private SharedPreferences file, which readStatus reads for other components. A
 * load reads a file through Playlist.PlaylistLoader, rejects it if it is older than a maximum age,
 * and keeps the result in the static loadedPlaylist. An expand needs that playlist to be set,
 * merges four string-array resources into it with Playlist.PlaylistExpander, and may then save it.
 * Cancel requests are acted on in onStartCommand on the calling thread, before they are queued.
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

public class Radio111198_PlaylistManager extends IntentService {

    /**
     * With its trailing dot removed, this prefix also names the SharedPreferences file used by
     * readStatus and setStatus, so changing it moves the stored status too.
     */
    public static String getPrefix() {
        return "com.fenvanix.washingtonusa.Radio111198.PlaylistManager.";
    }

    /**
     * Action and broadcast names come from getPrefix(), but the extra keys below use fixed
     * strings, so changing the prefix leaves the extras unchanged.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries status.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell which
     * failure or cancellation happened.
     */
    private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus mirrors each change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL intent it is never cleared, so every later expand on this service
     * instance stops before doing any work.
     */
    private volatile boolean cancelled;
    /**
     * Also holds the save-only loader made in savePlaylist, which is why onDestroy checks the
     * status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The playlist currently loaded/expanded by the service.
     */
    private static Playlist loadedPlaylist;

    /**
     * The playlist currently loaded/expanded by the service.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Creates an intent for loading the playlist stored in the specified file.
     * @param context the application context.
     * @param filename the name of the file from which to load the playlist.
     * @return an intent that can be used for loading the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio111198_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so the file loads whatever its timestamp;
        // the 24-hour default in onHandleIntent applies only when this extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
	
	public Radio111198_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio111198_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tells whether the playlist manager is expanding.
     * @param initiator the object that requests the information.
     * @return true if the playlist manager is expanding; otherwise, false.
     */
    static boolean isExpanding(ContextWrapper initiator) {
        // Reads the persisted status rather than a field, so it works from any context, even when
        // no service instance exists.
        return readStatus(initiator) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the playlist manager is either loading or expanding.
     * @param initiator the object requesting the information.
     * @return true if the playlist manager is either expanding or loading; otherwise, false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper initiator) {
        PlaylistStatus status = readStatus(initiator);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts here because an expand can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper initiator) {
        PlaylistStatus status = readStatus(initiator);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper initiator) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the prefix without its trailing dot, the same name that setStatus
        // writes to.
        SharedPreferences preferences = initiator.getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            // When the key is missing, the result stays UNKNOWN; a stored string that names no
            // constant would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is the saver made in savePlaylist, so it is left running;
        // otherwise a running or pending load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A running or pending expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so readStatus reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // maxAge 0 => don't check for staleness.
                if (filename == null || "".equals(filename)) {
                    // A null filename gives an ERROR broadcast with no filename extra, because
                    // broadcastError skips nulls; an empty string is still included.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled() itself sets CANCELLED_LOADING and sends the ERROR broadcast, so
                    // this branch only holds back the loaded result.
                    if (cancelled(PlaylistStatus.CANCELLED_LOADING, filename, null)) {
                        // Don't broadcast playlistLoaded result
                    } else if (playlist != null) {
                        // Both the intent builder and the broadcast helper store the playlist in
                        // loadedPlaylist, which makes it the target of later EXPAND and SAVE
                        // requests.
                        broadcastLoadedOrExpanded(
                            playlist, createLoadedOrExpandedIntent(true, playlist, filename)
                        );
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The to-be-expanded playlist must be currently loaded:
                Playlist playlistToExpand = null;
                // Expansion works only on a playlist set by an earlier load or expand, or by
                // setLoadedPlaylist.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistToExpand = loadedPlaylist;
                    final String playlistId = playlistToExpand.id;
                    final Intent intent2 = intent;
                    // All four ids must name string arrays; Resources.getStringArray throws
                    // NotFoundException for an id it can't find, and the 0 default is never a
                    // valid resource id.
                    final int resIdFiles = intent2.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent2.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent2.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent2.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent2.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and no filename extra, null passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent2.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received earlier by this service instance stops the expansion here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander is seeded with the loaded playlist's name, titles,
                                // descriptions and files, then given the four resource arrays;
                                // build() produces the new playlist.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] mediaUrls = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                    expander.name = playlistToExpand.name;
                                    expander.titles = playlistToExpand.titles;
                                    expander.descriptions = playlistToExpand.descriptions;
                                    expander.files = playlistToExpand.files;
                                    expandedPlaylist = expander.expand(
                                        mediaUrls, titles, descriptions, trackTypes
                                    ).build();
                                }
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while expand runs,
                    // through onStartCommand or onDestroy, so this is checked before the result is
                    // treated as success.
                    if (expander != null && expander.isCancelled()) {
                        // Don't broadcast playlistExpanded result
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistToExpand == null || expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the EXPANDED broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastLoadedOrExpanded(
                            expandedPlaylist,
                            createLoadedOrExpandedIntent(false, expandedPlaylist, null)
                        );
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no playlist has been loaded, savePlaylist receives null and reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Saves the specified playlist to the specified file. Upon completion, a broadcast is sent to
     * indicate the outcome of the operation.
     * @param playlist the playlist to save.
     * @param filename the file in which the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because the expand path calls this method directly, without passing
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, so onDestroy and onStartCommand act on this saver
            // until another load starts.
            loader = new Playlist.PlaylistLoader(playlist); // Not really a loader, we're just saving.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    // The SAVED broadcast carries only the filename, not a playlist id.
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failed filename goes with the ERROR broadcast so receivers can tell
                    // which save failed.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the calling thread, so the cancel reaches a load or expand that is
            // already running; onHandleIntent ignores CANCEL when it arrives there later.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // Keep it as long as this service is alive.
                // Cancel the loader and expander, if any was created.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // running loader or expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }



    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with the status left at LOADING; the caller's
                // cancelled() check then changes it to CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageMillis = now - loader.timestamp;
                        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                        // the age exceeds the limit and the result is STALE; a future timestamp
                        // gives a negative age, which is also STALE unless maxAgeMillis is 0 or
                        // less.
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, because broadcastError reads it for the status extra.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private boolean cancelled(PlaylistStatus cancelStatus, String filename, String playlistId) {
        // A cancel can come from the service flag, the loader or the expander; the local name
        // hides the field inside this method.
        final boolean cancelled = (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
        if (cancelled) {
            // The status has to be set before broadcastError, which reads it.
            setStatus(cancelStatus);
            broadcastError(filename, playlistId);
        }
        return cancelled;
    }

    private Intent createLoadedOrExpandedIntent(boolean loaded, Playlist playlist, String filename) {
        Intent result = null;
        // The flag picks the broadcast action; either builder returns null for a null playlist,
        // and no broadcast is then sent.
        if (loaded) {
            result = createLoadedIntent(playlist, filename);
        } else {
            result = createExpandedIntent(playlist);
        }
        return result;
    }

    private Intent createLoadedIntent(Playlist playlist, String filename) {
        Intent result = null;
        if (playlist != null) {
            result = new Intent();
            result.setAction(ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Even building the intent stores the playlist as loadedPlaylist, before anything is
            // broadcast.
            loadedPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return result;
    }

    private Intent createExpandedIntent(Playlist playlist) {
        Intent result = null;
        if (playlist != null) {
            result = new Intent();
            // Unlike the loaded intent, this one carries no filename, only the playlist id.
            result.setAction(ACTION_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure or cancel status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastLoadedOrExpanded(Playlist playlist, Intent intent) {
        if (intent != null) {
            // For a null intent, nothing is sent and loadedPlaylist keeps its previous value.
            loadedPlaylist = playlist;
            broadcastManager.sendBroadcast(intent);
        }
    }

}
