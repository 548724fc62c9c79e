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
 * Background worker that loads, expands and saves the playlist one intent at a time. It keeps its
 * status in shared preferences so other components can read it through readStatus without binding.
 */
public class Radio111177_PlaylistManager extends IntentService {

    /**
     * The prefix of the actions and broadcasts of this service, keeping them globally unique.
     */
    private static final String PREFIX =
            "com.fenvanix.washingtonusa.Radio111177.PlaylistManager.";

    /**
     * Base prefix for each of the extra values supported as intent extras.
     */
    private static final String EXTRA_PREFIX =
            "com.fenvanix.washingtonusa.PlaylistManager.extra.";

    /**
     * Name of the shared preferences that hold the status of the playlist manager.
     */
    private static final String PREFS_NAME =
            "com.fenvanix.washingtonusa.Radio111177.PlaylistManager";

    /**
     * The status of the playlist manager, which is stored in shared preferences.
     * The name of the status value is saved under this key.
     */
    private static final String KEY_STATUS = "STATUS";

    // Keys of the intent extras.
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Actions handled by this service.
    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    // Constants used for intents broadcast by this service.
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range, so the int product cannot
     * overflow before it widens to long. This is the default max age when a load intent omits it.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Static so the loaded playlist outlives the service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    // Hang onto a reference to the loader and expander so we can tell if they are active
    // when we're asked to cancel.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Hold a local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // A cancellation flag. This is set through the intent service's
    // onStartCommand method in response to an intent.
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns the staleness check off, so a playlist loaded with this intent is never
     * reported STALE, however old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111177_PlaylistManager.class);
        intent.putExtra(Radio111177_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio111177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader ends
     * cancelled or failed. Only a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Try to load the playlist
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before loading, so the age is measured against the start
                    // of the load. Example: with maxAge 86,400,000, a file written 25 hours
                    // earlier gives fileAge 90,000,000, so STALE.
                    long fileAge = timestamp - loader.timestamp;

                    // A negative age, from a modification time after the load started, also counts
                    // as stale. A maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Give this object to the audio service in case it receives a
                    // latent intent asking us to play something.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // The file doesn't exist.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception. STALE returns earlier, and success sets FRESH.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Get the current status of the playlist service. This requires a context in order to
     * read the preferences.
     * @param caller Object wrapping the current context
     * @return Current status
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        // valueOf throws for a stored name that is no longer a PlaylistStatus constant, so
        // renaming a constant makes an already saved status unreadable.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = caller.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Get the prefix used for the actions and broadcasts of this service.
     * @return The action prefix.
     */
    public static String getExtraPrefix() {
        return PREFIX;
    }

    /**
     * This method lets external classes pass in a constructed playlist object.
     *
     * @param playlist The playlist to use as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast, which carries the filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so a cancel arriving during the save targets this loader.
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                // Try to save the playlist held by the loader.
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Fire the broadcast to let listeners know that we've saved the playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status field and save the status to shared prefs.
     * @param newStatus New status value
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus in other components sees the new value as soon as this returns.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get the currently loaded playlist.
     * @return Loaded playlist, or null if none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check to see if we're expanding the current playlist.
     * @param caller Object that wraps the current context
     * @return True if we're expanding the current playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper caller) {
        // These read the persisted status rather than the field, so they work from any component,
        // with or without a running service.
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructor. The super constructor requires a name.
     */
    public Radio111177_PlaylistManager() {
        super("Radio111177_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader if there is one, unless we're saving.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, while onStartCommand
     * runs on the main thread. That is why the flags and references shared with cancellation are
     * volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    // We were called without a filename. Broadcast an error message.
                    // This is a sign that something has gone wrong somewhere.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // After loading, the cancellation checks run in this order. An expander cancelled
                // by an earlier expand or cancel in this service instance also aborts the load.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If we were cancelling while loading, don't do anything further.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Perform the same check in the expander.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    // We were able to load the playlist. So fire the broadcast intent
                    // to notify any listeners that it has finished loading.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending, so receivers that call getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Let the listeners know that we failed to load the playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // First make sure we have some kind of loaded playlist that we can expand.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // midway.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                Playlist expandedPlaylist;
                String playlistId = playlistToExpand.id;

                // Missing ids default to 0. getStringArray throws Resources.NotFoundException for
                // an id that does not exist, so callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean save = false;
                // A null filename passes this test, so save can be set without a name.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false)) {
                    save = true;
                }

                expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);

                    return;
                } else if (playlistToExpand != null) {
                    // Next, get the resources.
                    Resources res = getResources();
                    if (res != null) {

                        // The playlist was loaded. Go ahead and expand it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Assign the remaining fields directly.
                            Playlist.PlaylistExpander newExpander = expander;
                            // Copied from the source playlist so the expanded one keeps the same
                            // source arrays.
                            newExpander.files = playlistToExpand.files;
                            newExpander.titles = playlistToExpand.titles;
                            newExpander.descriptions = playlistToExpand.descriptions;
                            newExpander.trackTypes = playlistToExpand.trackTypes;

                            expandedPlaylist = newExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell the audio service about the playlist that was expanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Save the expanded playlist if requested.
                    if (save) {
                        // Runs after the EXPANDED broadcast. Status then moves through SAVING to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist or no filename, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(Radio111177_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel must act here, on the main thread, because onHandleIntent is busy with the running
     * load or expand. The cancel intent is still queued through super and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is initiated by sending an intent with cancel action.
                cancelled = true;

                // The cancellation must reach all subcomponents, so set a
                // flag in the loader.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expander as well.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
