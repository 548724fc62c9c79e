/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records its status both in a
 * volatile field and in SharedPreferences, so the static readStatus helpers can answer from any
 * component. The playlist in use is held in a static field: a successful load sets it, expanding
 * reads it and replaces it with the expanded copy, and saving writes whatever it holds. A cancel
 * request arrives on the main thread through onStartCommand. It marks the running loader and
 * expander as cancelled, and onHandleIntent checks these flags after the work returns.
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

public class Radio111169_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share ACTION_PREFIX while extras use EXTRA_PREFIX, so senders
     * and receivers must build keys from the same constants.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111169.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.";



    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand
     * before it would reach the queue.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";



    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS"; //for loading
    //for expanding
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * setStatus writes the status name under this file and key, and readStatus reads it back.
     */
    private static final String STATUS_PREFERENCE_NAME = "com.fenvanix.washingtonusa.Radio111169.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;




    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;



    /**
     * In-memory copy of the last status set; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each loadPlaylist and savePlaylist call, so it always refers to the latest load
     * or save.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Set only by a cancel intent and checked by onHandleIntent after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio111169_PlaylistManager() {
        super("Radio111169_PlaylistManager");
        // UNKNOWN until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is not marked cancelled, but a running or pending expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }




    /**
     * The filename is not checked here; onHandleIntent rejects null or "" with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio111169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
     * a string that is not a constant name; setStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE)) {
                retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * These helpers read the persisted status, so they answer even when no service instance
     * exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status  = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // The filename here is null or "", so the error broadcast carries an empty
                    // EXTRA_FILENAME or none at all.
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status. The
                // cancel check that follows overrides any of these.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                //if loading was cancelled, report an error instead of the playlist.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }
                // Here the file was missing, stale or unreadable. The status loadPlaylist set goes
                // out with the broadcast.
                if (playlist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist; the broadcast carries only the filename and id.
                    Radio111169_PlaylistManager.setCurrentPlaylist(playlist);
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding works on the static current playlist, so a load must have succeeded
                // earlier.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = Radio111169_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so that error broadcasts sent after expanding still name the
                // playlist that was expanded.
                String playlistIdBeingExpanded = playlist.id;
                // Each id defaults to 0 when absent. Resources.getStringArray throws
                // Resources.NotFoundException for an unknown id, and that exception would leave
                // onHandleIntent.
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desc_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_type_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the "" test. For example, a null filename with the flag
                // true makes save_after_expanding true, and savePlaylist then sets ERROR_SAVING
                // and broadcasts an error.
                boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                //if expanding was cancelled, don't expand fields.
                if (cancelled) {
                    // A cancel seen before work starts skips the resource reads entirely.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(files_id);
                            String[] titles = resources.getStringArray(titles_id);
                            String[] descriptions = resources.getStringArray(desc_id);
                            String[] track_types = resources.getStringArray(track_type_id);
                            // The expander is seeded with the playlist's current fields before
                            // expand receives the resource arrays.
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.files = playlist.files;
                            expander.trackTypes = playlist.trackTypes;
                            expanded = expander
                                    .expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // A cancel during expand wins over any result, and the expanded playlist is
                // discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistIdBeingExpanded);
                    return;
                }
                if (expanded != null) {
                    // EXPANDED is set and AudioService is told before the broadcast. A following
                    // save then moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                }
                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdBeingExpanded);
                } else {
                    if (expanded != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one, so a later SAVE intent
                        // writes the expanded form.
                        Radio111169_PlaylistManager.setCurrentPlaylist(expanded);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    if (save_after_expanding) {
                        // The save runs synchronously on the same worker thread, so no other
                        // queued intent runs in between.
                        savePlaylist(expanded, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if no playlist is held, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Radio111169_PlaylistManager.getCurrentPlaylist(), filename);
            }

        }

    }


    /**
     * Returns null with status NOT_FOUND, ERROR_LOADING or STALE. A loader that failed stores
     * ERROR_LOADING; one that was cancelled also returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled loader returns null without touching status. A failed one is marked
                // ERROR_LOADING below.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    if (maxAgeMillis > 0) {
                        // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds
                        // the limit and the result is STALE. A timestamp in the future gives a
                        // negative age and is also STALE.
                        if (age < 0 ||
                                age > maxAgeMillis)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the load before onHandleIntent sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the save before any loader is created, using the same error broadcast as an I/O
        // failure.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The new loader replaces fileLoader, and onDestroy leaves it running because status is
        // SAVING.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        if (this.fileLoader == null) {
            return;
        }
        try {
            this.fileLoader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers calling readStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PLAYLIST_SAVED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent1);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first. commit writes synchronously, so the persisted value is
        // current by the time the next broadcast goes out.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, newStatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sends the current status name, so callers must call setStatus before this. The filename and
     * id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent1 = new Intent();
        intent1.setAction(BROADCAST_ERROR);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent1.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent1);
    }

}
