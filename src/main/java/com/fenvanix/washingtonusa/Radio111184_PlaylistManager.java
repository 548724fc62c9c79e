/*
 * Loads, expands and saves one playlist in response to LOAD, EXPAND and SAVE intents, and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile field
 * and in shared preferences, so other components can read it through the static getStatus helpers
 * without binding to the service. A loaded or expanded playlist goes into a static field that
 * EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist must come before them. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it marks the loader and expander
 * in use as cancelled and stops the service.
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
 * IntentService runs intents one at a time, in arrival order, on a single worker thread, so a
 * load, an expansion and a save never overlap within this service.
 */
public class Radio111184_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any intent is handled; local broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND check in this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces it, and it keeps pointing at the last loader after that job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the static accessors and every service instance share it; LOAD and EXPAND replace
     * it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio111184_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio111184_PlaylistManager");
    }

    /** Gets an Intent for use with PlaylistManager service, used to load the playlist
        with the file name "fileName", no matter how old the file on disk is.
    */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio111184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of "0" means the file is always loaded, no matter how old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        // Without this extra, onHandleIntent would apply its one-day default of 86,400,000 ms.
        return intent;
    }

    // Note: You must set the status to "PlaylistStatus.LOADING" before running this.
    // THIS METHOD SHOULD ONLY BE CALLED FROM THE PLAYLISTMANAGER THREAD.
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns the playlist only when the load succeeds and the file is fresh enough; every
        // other path returns null. On failure, staleness or an exception it sets ERROR_LOADING,
        // STALE, NOT_FOUND or ERROR_LOADING first, but a cancelled load leaves the status at
        // LOADING for onHandleIntent to replace.
        PlaylistStatus statusToSet;
        // Kept in a field so onDestroy() and onStartCommand() can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The clock is read before loading, so the time spent reading the file is not counted
            // toward its age.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, fileName);

            if (loader.isCancelled()) {
                // Cancelled, nothing to return.
                return null;
            } else if (loader.hasFailed()) {
                // Not loaded, nothing to return.
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            } else {
                // Example: now 1,000,000,000, timestamp 900,000,000 gives an age of 100,000,000
                // ms, which exceeds a one-day limit of 86,400,000, so the result is STALE. A
                // negative age, meaning a timestamp in the future, is also treated as STALE.
                long loadedAgeMillisecs = (nowMillisecs - loader.timestamp);
                // Make sure the file is fresh. If "maxAgeMillisecs" is 0, the file is always loaded.
                if ((maxAgeMillisecs > 0) && ((loadedAgeMillisecs < 0) || (loadedAgeMillisecs > maxAgeMillisecs))) {
                    // If too stale, mark the status as STALE.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass and would otherwise never be reached.
            statusToSet = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusToSet = PlaylistStatus.ERROR_LOADING;
        }

        // The playlist is still null here, so either exception makes the method return null.
        setStatus(statusToSet);

        return playlist;
    }

    // Note: You must set the status to "PlaylistStatus.SAVING" before running this.
    // THIS METHOD SHOULD ONLY BE CALLED FROM THE PLAYLISTMANAGER THREAD.
    private void savePlaylist(Playlist playlist, String fileName) {
        // The error broadcast leaves out EXTRA_FILENAME when the name is null, but includes it
        // when the name is empty.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // BROADCAST: ERROR
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Unable to save playlist.
            broadcastError(fileName, null);
            return;
        }
        // The status is set again because the save-after-expand path reaches here with the status
        // still EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // Kept in a field so onDestroy() and onStartCommand() can reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // The SAVED status and broadcast follow only if save returns without throwing.
            loader.save(this, fileName);

            // Saved successfully.
            setStatus(PlaylistStatus.SAVED);
            // BROADCAST: PLAYLIST_SAVED
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);

            return;
        } catch (IOException e) {
            // Falls through to the shared error path below.
            e.printStackTrace();
        }

        // BROADCAST: ERROR
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Unable to save playlist.
        broadcastError(fileName, null);
    }

    /**
     * The field and the stored copy are updated together, and commit() writes synchronously, so
     * the status is stored before any broadcast that follows, and a receiver calling getStatus
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Update shared preferences so other activities can easily retrieve the current status.
        // (status should never be used other than in this class except when retrieved via
        // getStatus(ContextWrapper contextWrapper))
        SharedPreferences settings = getSharedPreferences("com.fenvanix.washingtonusa.Radio111184.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller calls setStatus first; null file names or ids
     * are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored copy, which keeps the last status even after the service has stopped;
     * returns UNKNOWN when nothing is stored yet. valueOf needs a PlaylistStatus constant name,
     * which setStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
            contextWrapper.getSharedPreferences("com.fenvanix.washingtonusa.Radio111184.PlaylistManager", 0);
        if ((settings != null) && settings.contains("STATUS")) {
            statusToReturn =
                PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
        }

        return statusToReturn;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the preferences again, so two calls in a row can see different values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service's context is only usable from onCreate on, and onCreate runs before any
        // intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left unmarked, so destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If not saving...
            if (loader != null && (loader.isRunning() || loader.isRunning())) {
                // Cancel any loading or saving currently taking place.
                loader.state = com.fenvanix.washingtonusa.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending expander is cancelled too, not only a running one.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel any expansions that aren't already cancelled.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the worker thread runs this, so all loader and expander work happens off the main
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist.

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                // A value of 0 disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    // Load the given playlist.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after loading because a CANCEL can arrive during the load; it takes
                    // precedence, so even a playlist that loaded is neither stored nor broadcast
                    // as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // BROADCAST: ERROR
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        // BROADCAST: PLAYLIST_LOADED.
                        if (playlist != null) {
                            // Loaded successfully.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the internal playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Playlist file was not loaded; the status set by loadPlaylist() tells why.
                    // BROADCAST: PLAYLIST_NOT_LOADED.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // One of STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }   // End check on if file name is valid.

                // BROADCAST: ERROR
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist.

                setStatus(PlaylistStatus.EXPANDING);

                // Take a local reference to the current playlist so it can't change underneath us.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    // Can't expand a null playlist.
                    // BROADCAST: ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;
                // Missing resource ids default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the boolean extra is set and the name is not empty; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylistAfterExpanding =
                    !"".equals(outputFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;
                // A CANCEL that arrived before this intent was handled stops the expansion before
                // it starts.
                if (cancelled) {
                    // Cancelled before expanding.
                    // BROADCAST: ERROR
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onDestroy() and onStartCommand() can cancel it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            // Perform the expansion.
                            final String[] expandedFiles       = resources.getStringArray(filesResId);
                            final String[] expandedTitles      = resources.getStringArray(titlesResId);
                            final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] expandedTrackTypes  = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's four lists; expand()
                            // receives the four resource arrays, and build() produces the
                            // resulting playlist.
                            expander.files        = playlistToExpand.files;
                            expander.descriptions = playlistToExpand.descriptions;
                            expander.titles       = playlistToExpand.titles;
                            expander.trackTypes   = playlistToExpand.trackTypes;
                            result = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }
                }

                // Checked after expand() returns because cancellation can land mid-expansion; it
                // overrides any result.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled.
                    // BROADCAST: ERROR
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    // Playlist was expanded successfully.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the playlist is stored and broadcast.
                    AudioService.onPlaylistExpanded(result);

                    // BROADCAST: PLAYLIST_EXPANDED
                    if (result != null) {
                        // Broadcast that the playlist has been expanded successfully.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update our internal playlists.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylistAfterExpanding) {
                        // After this call the stored status is SAVED or ERROR_SAVING, no longer
                        // EXPANDED.
                        savePlaylist(result, outputFileName);
                    }
                } else {
                    // BROADCAST: ERROR
                    // Couldn't expand the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist.

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation acts at once
        // instead of waiting behind the job it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel any loading or saving currently taking place.
            if (loader != null) {
                loader.state = com.fenvanix.washingtonusa.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Cancel any expansions that aren't already cancelled.
                expander.cancel();
            }
            // Once the service stops, onDestroy runs and marks the loader and expander again.
            stopSelf();
        }
        // Every intent, CANCEL included, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches the start of the action.* and broadcast.* strings, but not the EXTRA_* keys, which
     * lack the Radio111184 part.
     */
    public static String getPrefix() { return "com.fenvanix.washingtonusa.Radio111184.PlaylistManager."; }

    /**
     * The action.* strings name the commands this service accepts; the broadcast.* strings name
     * the local broadcasts it sends.
     */
    private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.SAVE";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used both in request intents and in outgoing
     * broadcasts.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
