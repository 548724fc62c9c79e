/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports outcomes as local broadcasts. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any Context without a service instance. A successful load or expand stores its
 * result in the static currentPlaylist and notifies AudioService. Expand and save work from that
 * stored playlist, so a load, an expand or a setCurrentPlaylist call must have set it first.
 * Cancel requests are handled in onStartCommand on the main thread and act through the volatile
 * cancelled flag and the current loader and expander.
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

public class Radio111178_PlaylistManager extends IntentService {
    private static final String ACTIONS_PREFIX = "com.fenvanix.washingtonusa.Radio111178.PlaylistManager.";
    private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111178.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.extra.";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered inside this app's process get it.
     */
    private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * These three extras are package-visible and are the ones the outgoing broadcasts carry;
     * EXTRA_STATUS holds a PlaylistStatus name, not the enum itself.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Request-only extras that onHandleIntent reads from LOAD and EXPAND intents.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String SAVED_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
     * while the service is stopped; it is replaced only after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request in onStartCommand and checked by the LOAD and EXPAND branches;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio111178_PlaylistManager() {
        super("Radio111178_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file saved two days ago
     * still loads as FRESH. An intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio111178_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when loading was cancelled or
     * failed. If cancelled, the status is left as the caller set it. For example, with
     * maxAge 86400000 and a file saved two days ago, the age is 172800000, so the status becomes
     * STALE and the playlist is never built.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is sampled before load runs, so the computed age does not include the
                // time spent reading the file.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as STALE. A
                    // max age of 0 or below skips the check entirely.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent runs its
                    // cancellation checks and before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fox) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus. It returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SAVED_STATUS_KEY)) {
            // setStatus stores status.name(), so valueOf turns the stored string back into the
            // same constant.
            status = PlaylistStatus.valueOf(settings.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio111178_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. The filename extra is left off when the filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces any earlier one in playlistLoader, so a later cancel in
        // onStartCommand or onDestroy acts on this saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // The status is SAVED before the broadcast is sent, so a receiver that calls
            // readStatus sees the final state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVED_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this; every
     * call site does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, and every broadcast method depends on it, so none
        // of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left untouched so the save can finish; otherwise a running
        // or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running or pending expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so loads,
     * expands and saves never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading is true from
                // the start; an empty filename then switches the status to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets one day; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation has three sources, checked in order: the cancelled flag, the
                // loader's own state, and an expander left from an earlier EXPAND in this
                // instance. Each one reports CANCELLED_LOADING even if a playlist was built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlistLoader != null && playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                        // loader was cancelled.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the static playlist, so a load, an expand or
                // setCurrentPlaylist must have stored one first.
                Playlist fromPlaylist = currentPlaylist;
                if (fromPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = fromPlaylist.id;
                Playlist toPlaylist = null;
                // All four resource ids must be supplied. A missing extra reads as 0, and
                // getStringArray throws Resources.NotFoundException for id 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrives before expansion starts stops here, and the error
                // broadcast carries the source playlist's id.
                if (cancelled) {
                    toPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else if (fromPlaylist != null) {
                    Resources rs = getResources();
                    if (rs != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                        if (this.playlistExpander != null) {
                            String[] files = rs.getStringArray(filesResId);
                            String[] titles = rs.getStringArray(titlesResId);
                            String[] descriptions = rs.getStringArray(descriptionsResId);
                            String[] trackTypes = rs.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Carry the source playlist's details over to the expanded one.
                            expander.descriptions = fromPlaylist.descriptions;
                            expander.titles = fromPlaylist.titles;
                            expander.trackTypes = fromPlaylist.trackTypes;
                            expander.files = fromPlaylist.files;
                            toPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // This is checked after expand returns, because onStartCommand can cancel the
                // expander from the main thread while it is working.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (toPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and before the broadcast is sent.
                    AudioService.onPlaylistExpanded(toPlaylist);
                    if (toPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(toPlaylist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(toPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no current playlist
                // exists or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
     * reach a loader or expander that is already running instead of waiting behind it. The cancel
     * intent is still passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
