/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast inside the app process. Callers start it with intents
 * carrying the ACTION_ constants, such as the one from createLoadIntent, and onHandleIntent
 * dispatches on the action. Load and save go through a Playlist.PlaylistLoader, and expansion goes
 * through a Playlist.PlaylistExpander fed from string-array resources. The last playlist loaded or
 * expanded is kept in the static currentPlaylist, which expand and save read, so a load must
 * succeed before either has input. Each status change is committed to shared preferences for the
 * static status queries, and a cancel intent is caught in onStartCommand so it reaches a request
 * that is already running.
 */
package com.fenvanix.washingtonusa;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("SameParameterValue")
public class Radio111180_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent,
     * so every broadcast helper can use it directly.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private LocalBroadcastManager broadcastManager;

    //	action prefix
    private static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111180.PlaylistManager.";
    //	actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it reaches the running request
     * instead of waiting in the queue behind it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    //    extras
    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //	extras
    private static final String PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra key for the PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can
     * tell, for example, STALE from NOT_FOUND.
     */
    private static final String PLAYLIST_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    //    broadcast prefix
    private static final String BROADCAST_PREFIX = "com.fenvanix.washingtonusa.Radio111180.PlaylistManager.";

    @SuppressWarnings("SameReturnValue")
    public static String getActionPrefix() {
        // Equal to BROADCAST_PREFIX as well, so callers can use it to match both the actions and
        // the broadcasts of this service.
        return ACTION_PREFIX;
    }

    //	broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Set only by a cancel intent and never reset in this class, so once true, every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile. The
     * copy persisted by setStatus is what the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so after a save it is the saving loader that a cancel
     * or onDestroy would find here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String PLAYLIST_PREFS_NAME = "com.fenvanix.washingtonusa.Radio111180.PlaylistManager";
    private static final String PLAYLIST_PREFS_STATUS_KEY = "STATUS";

    /**
     * Shared by all instances and callers. It is replaced by setCurrentPlaylist or after a
     * successful load or expansion, and it is the input of expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the last status committed by setStatus, or UNKNOWN when nothing has been stored.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if ((preferences != null) && (preferences.contains(PLAYLIST_PREFS_STATUS_KEY))) {
            result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        } else {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }


    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit. An intent without this
     * extra falls back to one day, 86,400,000 ms, in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio111180_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Writes the playlist through a new loader that wraps it, then persists SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and commits it synchronously, so a getStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which is why every caller sets the failure status first.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    public Radio111180_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio111180_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancellation or an error. On cancellation the status is left as it was. currentPlaylist is
     * set by the caller, not here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        // A new loader is made for each call and kept in the field, so onStartCommand or onDestroy
        // can mark it cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Age of the saved data: the time at the start of this call minus the loader's
                    // timestamp. With a limit of 86,400,000, an age of 3,600,000 gives FRESH and
                    // an age of 90,000,000 gives STALE. A negative age, from a timestamp later
                    // than startTime, is also STALE unless the limit is 0 or less.
                    long elapsedMillisecs = startTime - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0) ||
                            ((elapsedMillisecs >= 0) && (elapsedMillisecs <= maxAgeMillisecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent decides whether to
                        // broadcast PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (
                    FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first; it
                // lets the NOT_LOADED broadcast report NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (
                    IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio111180_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the field, so they work from any context and reflect
     * the last committed value even when no instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //	if loading and/or expanding are still in progress, cancel them
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // The loader is left alone while SAVING, because savePlaylist also runs through
            // playlistLoader; this keeps an active save from being marked cancelled.
            if (playlistLoader.isPending() ||
                    playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is still pending or running is cancelled whatever the status.
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true even for a request
                // that fails at once on a bad filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day. createLoadIntent always passes 0, which
                // accepts data of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (AlarmManager.INTERVAL_DAY));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancellation, whether from the service flag, the loader or a leftover
                // expander, overrides the load result. A playlist loaded just before a cancel is
                // then neither broadcast nor made current, though AudioService has already
                // received it.
                if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())
                        ) {
                    // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(PLAYLIST_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else
                    {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a load or a
                // setCurrentPlaylist call must come first. Without one it ends in ERROR_EXPANDING
                // and an error broadcast with no id.
                Playlist playlistToExpand = currentPlaylist;
                String currentPlaylistId = null;
                boolean save = false;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    currentPlaylistId = playlistToExpand.id;
                    // All four ids default to 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException unless the caller supplies each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. A save request with no
                    // filename therefore reaches savePlaylist, which rejects it with ERROR_SAVING
                    // after the EXPANDED broadcast.
                    save = ((!("".equals(filename))) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copied so the expanded playlist keeps the original's files,
                                // titles, descriptions and track types.
                                playlistExpander.files = playlistToExpand.files;
                                playlistExpander.titles = playlistToExpand.titles;
                                playlistExpander.descriptions = playlistToExpand.descriptions;
                                playlistExpander.trackTypes = playlistToExpand.trackTypes;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) // cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    // AudioService gets the expanded playlist before it becomes current and before
                    // PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the broadcast, so the persisted status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or filename sends
                // it straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // it's handled when the service is started
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel reaches a
     * load or expansion already running on the worker thread. It sets the flag, marks any loader
     * cancelled, cancels any expander and asks the service to stop. super still queues the cancel
     * intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }

}
