/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader. An
 * expand merges resource string arrays into the current playlist through a PlaylistExpander. A
 * save writes the current playlist through a loader built around it. Loads and expands replace the
 * static current playlist, and each status change is stored both in a field and in private shared
 * preferences, so static helpers can query progress without a service instance.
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

public class Radio111160_PlaylistManager extends IntentService {
    /**
     * Local broadcasts stay inside the app's process; it is set in onCreate, before any intent is
     * handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread by a cancel request and checked by the worker when a load or expand
     * decides whether to keep its result.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the loader in use so that onStartCommand and onDestroy, on the main thread, can flag
     * it as cancelled mid-run; savePlaylist also puts its writing loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance; expand and save read it as input, and load
     * and expand replace it.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.";

    // Intent actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Status broadcasts
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    public static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";

    public Radio111160_PlaylistManager() {
        super("Radio111160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so destroying the service does not flag the
        // loader that savePlaylist uses; a pending or running expander is cancelled in either
        // case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent buildLoadIntent(final Context packageContext, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio111160_PlaylistManager.class);
        intent.putExtra(Radio111160_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a file loaded
        // through this intent is accepted whatever its timestamp.
        intent.putExtra(Radio111160_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by setStatus, so any component with a context can call it; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenvanix.washingtonusa.Radio111160.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultValue.name()));
        }

        return status;
    }

    /**
     * Each of these helpers does a fresh read through getStatus, so two calls may see different
     * values while the worker is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        String action;
        long maxAge;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 86400000 ms, which is 24 hours;
                // buildLoadIntent passes 0 instead.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    // Returns null when the file is stale, missing, failed, unreadable or
                    // cancelled; in every case but cancellation, it has already set the matching
                    // status.
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Cancellation is judged from three sources: the flag set by onStartCommand,
                    // the loader just used, and any expander left from an earlier expand. Any one
                    // of them discards the loaded result.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent;

                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Playlist file is missing or won't load
                            Intent broadcastIntent = new Intent();
                            // Receivers learn the reason from EXTRA_STATUS, which carries the
                            // status loadPlaylist set, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Include the status.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            // Include the filename.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // No filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand, so one of
                // those must have succeeded first.
                Playlist workingPlaylist = getCurrentPlaylist();
                if (workingPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String workingPlaylistId = workingPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingPlaylist.id);
                    return;
                } else if ((workingPlaylist != null) && ((resources = getResources()) != null)) {
                    // The expander starts from the current playlist's own four lists, then expand
                    // adds the four resource arrays named by the id extras, and build produces a
                    // new playlist.
                    expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                    if (expander != null) {
                        String[] fileArray = resources.getStringArray(filesResId);
                        String[] titleArray = resources.getStringArray(titlesResId);
                        String[] descriptionArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                        expander.files = workingPlaylist.files;
                        expander.titles = workingPlaylist.titles;
                        expander.descriptions = workingPlaylist.descriptions;
                        expander.trackTypes = workingPlaylist.trackTypes;
                        expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                    }
                }

                // A cancel can arrive from the main thread while expand runs, so the expander is
                // checked again after it returns and a finished result is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled; ignore the results
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, before the current playlist is replaced and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = null;

                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers get the expansion
                    // first and then a PLAYLIST_SAVED or error broadcast for the file.
                    if (saveExpandedPlaylist) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Couldn't expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, workingPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current right now; if there is none, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker handles intents one at a time, so a cancel queued behind a long load would
        // arrive too late; catching it here, on the main thread, flags the running loader and
        // expander at once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent still reaches the queue through the superclass, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so a slow read does not make the file look older.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            // A cancelled load returns null without setting a status; the caller's cancel check
            // then sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Cancelled or failed
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86400000 and a timestamp 25 hours before now, age is 90000000,
            // which is above maxAge, so the status is STALE and null is returned. A timestamp
            // later than now gives a negative age and also counts as stale.
            long age = now - loader.timestamp;
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                // Stale playlist
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            // Playlist file is not available
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // FileNotFoundException is a subclass of IOException and is caught first, so only
            // other I/O errors reach here.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends here with ERROR_SAVING; the error
        // broadcast carries the filename only when it is not null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved; because the status is SAVING,
        // onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Include the filename.
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field and the persisted copy are updated together; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Also save it to shared preferences, where getStatus() reads it.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvanix.washingtonusa.Radio111160.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status field is read at send time, so each caller sets its error or cancel status first.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

}
