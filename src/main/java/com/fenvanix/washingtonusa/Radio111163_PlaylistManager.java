package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads and saves the internal playlist.  Expanding the playlist can
 * also be done with this service to move the work off from the UI thread.  All tasks performed by
 * this service are performed in a background thread.  After loading the playlist or expanding it,
 * the result is kept as the loaded playlist, available through {@link #getLoadedPlaylist()}.
 * <p/>
 * The broadcast manager is used to broadcast statuses that client components can listen to.  The
 * following broadcasts are sent:<br/>
 * <ul>
 *   <li><b>{@link #BROADCAST_LOADED}</b>: Indicates the playlist has been loaded</li>
 *   <li><b>{@link #BROADCAST_NOT_LOADED}</b>: Indicates the playlist has failed to load</li>
 *   <li><b>{@link #BROADCAST_EXPANDED}</b>: Indicates the playlist has been expanded</li>
 *   <li><b>{@link #BROADCAST_SAVED}</b>: Indicates the playlist has been saved</li>
 *   <li><b>{@link #BROADCAST_ERROR}</b>: Indicates the playlist has been cancelled or an error has
 *                             occurred</li>
 * </ul>
 * <p/>
 * The broadcasts carry the following extra data:<br/>
 * <ul>
 *   <li><b>{@link #EXTRA_STATUS}</b>: Extra data with this key is a String representing the current
 *                             status of the playlist loader.  This is only applicable to the
 *                             following broadcasts: {@link #BROADCAST_NOT_LOADED},
 *                             {@link #BROADCAST_ERROR}</li>
 *   <li><b>{@link #EXTRA_FILENAME}</b>: Extra data with this key is a String value representing the
 *                             filename of the playlist.  This is only applicable to the
 *                             following broadcasts: {@link #BROADCAST_LOADED},
 *                             {@link #BROADCAST_NOT_LOADED}, {@link #BROADCAST_SAVED},
 *                             {@link #BROADCAST_ERROR}</li>
 *   <li><b>{@link #EXTRA_PLAYLIST_ID}</b>: Extra data with this key is a String value representing
 *                             the ID of the loaded or expanded playlist.  This is only applicable
 *                             to the following broadcasts: {@link #BROADCAST_LOADED},
 *                             {@link #BROADCAST_EXPANDED}, {@link #BROADCAST_ERROR}</li>
 * </ul>
 *
 * @see android.app.IntentService
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see android.support.v4.content.LocalBroadcastManager
 * @see android.content.BroadcastReceiver
 */
public class Radio111163_PlaylistManager extends IntentService {

    /**
     * 86400000 ms is 24 hours. It applies only when a load intent lacks the max-age extra;
     * createLoadIntent always sets 0, which turns the age check off.
     */
    private static final int DEFAULT_MAX_PLAYLIST_AGE = 86400000; // in milliseconds

    /**
     * Static, so the playlist outlives one service instance and can be read through
     * getLoadedPlaylist() while the service is not running.
     */
    private static Playlist loadedPlaylist = null;

    // Intent actions
    private static final String ACTION_EXPAND =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
     "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts and broadcast extras
    private static final String BROADCAST_LOADED =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
         "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
         "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
                "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_SAVED =
         "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_TAG =
         "com.fenvanix.washingtonusa.Radio111163.PlaylistManager";

    /**
     * <code>volatile</code> was added to the playlist loader and playlist expander because the
     * playlist manager can be cancelled from another thread.  Our implementation of
     * <code>onStartCommand(Intent, int, int)</code> cancels the playlist loader or the playlist
     * expander on the main thread, while <code>onHandleIntent(Intent)</code> can be running on the
     * playlist manager's worker thread.  <code>volatile</code> guarantees that each thread sees the
     * latest reference to either object.  It does not prevent data races on the objects themselves.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Written on the main thread by a cancel and read on the worker thread. It stays true for the
     * rest of this service instance; a new instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy only. The static getStatus() and the is...() queries read the copy persisted
     * by setStatus() instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Used across multiple threads, so use volatile
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Tells a {@code Radio111163_PlaylistManager} to load a playlist without an age limit.
     * No check is done on whether the playlist manager is already busy.  It is the caller's
     * responsibility to make sure that no conflicting requests are issued simultaneously.
     *
     * @param context  the {@code Context} to send the intent from
     * @param filename the filename to use for loading
     *
     * @return an {@code Intent} object that the caller can issue to {@code startService()}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111163_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the <u>main</u> playlist that is stored internally.
     * <p/>A filename must be specified.  If the playlist exists with the specified name and it is
     * not too old, it will be loaded.
     *
     * @param fileName the filename to use.
     * @param maxAgeMillis the maximum age of the playlist, in <b>milliseconds</b>.
     *
     * @return If successful, returns a <code>Playlist</code> object.  Otherwise, it will return
     *         <code>null</code>.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand() and onDestroy() can
        // cancel the load in progress.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age. With a 86400000 ms limit, a playlist stamped 90000000 ms before
                // this point is stale.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, fileName);
                // If the loader reports cancelled without throwing, this returns null and leaves
                // the status as it was.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = currentTimeMillis - playlistLoader.timestamp;

                    // A non-positive maximum age disables the check; a negative age or one above
                    // the maximum makes the playlist stale.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent assigns loadedPlaylist and
                        // broadcasts BROADCAST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of this {@code Radio111163_PlaylistManager} instance, as stored in the shared
     * preferences.
     *
     * This method is static so that it can be used before an {@code Intent} to start the service
     * is issued.
     *
     * @param context any context.
     *
     * @return the status, or UNKNOWN if the value cannot be loaded.
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when there are no preferences or no stored status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.
                                                                                      MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException for a string that is not a constant
                // name. Here the key is only written by setStatus() through name().
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * Gets the prefix of the playlist manager's actions and broadcasts.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        // The trailing dot lets callers append an action or broadcast suffix directly.
        return PLAYLIST_MANAGER_TAG + ".";
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist the playlist to set.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Constructs a {@code Radio111163_PlaylistManager}, which extends from an
     * {@link IntentService}.
     */
    public Radio111163_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Radio111163_PlaylistManager");
    }

    // This method is expected to run on a worker thread, not the UI thread, so it's okay to block
    // for file I/O.

    /**
     * Saves the playlist specified by the {@code Playlist} object to a local file.
     *
     * @param playlist the {@code Playlist} object to be saved
     * @param filename the file name to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel can reach a save in progress. onDestroy() does not
            // cancel while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist loader.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Always keep the status saved to SharedPreferences to eliminate dependency on the service
        SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus() called from another component sees
                // the new value at once. The blocking write runs on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error.
     *
     * @param filename   the filename of the playlist.  This is only used if the error occurs
     *                   on playlist loading or saving
     * @param playlistId the ID of the expanded playlist.  This is only used if the error occurs on
     *                   playlist expansion
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried is whatever was set last, so callers set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the loaded playlist.
     *
     * @return the playlist
     * @see #createLoadIntent
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns <code>true</code> if the playlist is currently being expanded, <code>false</code>
     * otherwise.
     *
     * @param context any context.
     *
     * @return <code>true</code> if the playlist is currently being expanded, <code>false</code>
     *         otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Only EXPANDING counts; LOADING and SAVING return false.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist manager is loading the playlist.
     *
     * @param context any context.
     *
     * @return true if the playlist manager is loading or expanding the playlist and false
     *         otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the manager is saving the loaded playlist.
     *
     * @param context any context.
     *
     * @return true if the playlist manager is saving or expanding the playlist and false
     *         otherwise.
     * @see #createLoadIntent
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expansion may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because it needs a Context. It must exist before onHandleIntent() sends
        // any broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to run so the file is written completely.
        if (status != PlaylistStatus.SAVING) {
            // Stop the playlist loader if it is still busy, e.g. when the service is destroyed
            // while the playlist is loading.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The state field is set directly; no cancel method is called on the loader.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // An IntentService can be handed a null intent, and it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Every action runs in turn on the single worker thread, so a load, expand and save never
        // overlap within this service.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // DEFAULT_MAX_PLAYLIST_AGE is used only when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_PLAYLIST_AGE);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);


                // Cancellation is checked first, so a playlist loaded just before a cancel is
                // neither published nor announced.
                if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    
                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the loaded playlist before the receivers get the broadcast
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else {
                // A missing or empty filename is reported as a load error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getLoadedPlaylist();
            String playlistId = null;
            Playlist playlistExpanded = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // 0 is not a valid resource id; getStringArray(0) throws
                // Resources.NotFoundException, so expand intents must carry all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename)
                                          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false);

                // A cancel that arrived before expansion starts skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    Resources res = getResources();

                    if (res != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            String[] fileUrls = res.getStringArray(filesResId);
                            String[] trackNames = res.getStringArray(titlesResId);
                            String[] statuses = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            // Metadata is copied from the loaded playlist so the expanded one
                            // keeps it.
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.files = playlist.files;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            // Expansion runs synchronously on the worker thread and can be
                            // cancelled from onStartCommand() while it runs.
                            playlistExpanded =
                 playlistExpander.expand(fileUrls, trackNames, statuses, trackTypes).build();
                        }
                    }
                }

                // A cancel takes precedence over any result that was produced.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if (playlistExpanded != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast so receivers reading getLoadedPlaylist()
                        // get the expanded playlist.
                        loadedPlaylist = playlistExpanded;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(localIntent);
                        
                    }

                    // The save runs after the broadcast, and its SAVED or ERROR_SAVING status
                    // replaces EXPANDED.
                    if (saveAfterExpand) {
                        savePlaylist(playlistExpanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {

                // There is no loaded playlist, so playlistId is null and the broadcast carries
                // only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // This is set even when savePlaylist() rejects its arguments and sets ERROR_SAVING
            // right away.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do: onStartCommand(Intent, int, int) cancels the playlist loader or
            // playlist expander.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent() would only see it
            // after the current task has finished.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag to true so that it doesn't try to  broadcast load or
                // expansion outcomes (success or failure) when it wraps up
                cancelled = true;

                // Stop the playlist loader and the playlist expander
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy(), which also cancels. IntentService then stops
                // its worker looper, so intents still queued are not handled.
                stopSelf();
            }
        }
        // The intent is still queued, including a cancel, which onHandleIntent() ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
