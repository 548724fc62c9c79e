/*
 * Loads playlists from files, grows the current playlist with tracks read from string-array
 * resources, and saves playlists to files, all on the IntentService worker thread, reporting each
 * outcome by local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * shared preferences, so the static helpers can read the last status from any context. Expand and
 * save work on the static currentPlaylist, and a successful load or expand replaces it. A cancel
 * intent is handled in onStartCommand on the main thread: it sets the volatile flag and the loader
 * or expander state, which the worker checks once each step finishes. An expand can be followed by
 * a save when the intent carries a filename and the save flag.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Radio111190_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status; setStatus writes it and
     * getStoredStatus reads it.
     */
    private static final String PREF_NAME = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; it is set by setCurrentPlaylist or by a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio111190_PlaylistManager()
    {
        super("Radio111190_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio111190_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // accepts the file whatever its timestamp, unlike the one-day default onHandleIntent uses
        // when the extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status is set
     * for each of these.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured against the moment the
                // load started.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader is reported as ERROR_LOADING here; onHandleIntent then sees
                // loader.isCancelled() and replaces it with CANCELLED_LOADING.
                if (loader.isCancelled() == true || loader.hasFailed() == true)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Determine the age of the file.
                long age = t0 - loader.timestamp;

                // If a maximum age was specified, and the file is older than the
                // maximum allowed, don't process the file.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    // For example, with maxAgeMillis 86,400,000 (one day) and a file timestamp 25
                    // hours before t0, age is 90,000,000 and the file is STALE; a timestamp later
                    // than t0 gives a negative age and is STALE too, while maxAgeMillis 0 skips
                    // this test.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ioExcep)
            {
                ioExcep.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * @param context The context whose shared preferences hold the status.
     * @return The playlist manager's stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PLAYLIST_STATUS_PREF_KEY))
        {
            // Enum valueOf throws IllegalArgumentException when the stored string is not a
            // constant name.
            status = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the persisted status, so they reflect the last setStatus call of any
        // instance, whether or not the service is running now.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename all skip the save and report
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && "".equals(filename) == false)
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a saving loader; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast goes out only after save returns without an IOException.
                Intent bcast = new Intent();
                bcast.setAction(ACTION_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bcast);
            }
            catch (IOException ioExcep)
            {
                ioExcep.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, then commit() writes the preference synchronously, so a
        // status query right after this call already sees the new value.
        this.status = status;

        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_PLAYLIST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so each caller sets the failure status before it calls this
        // method.
        bcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(bcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because every broadcast sent from onHandleIntent depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a loader that is still at work -- but not while saving!
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() == true || loader.isPending() == true)
            {
                // Writing the state directly is how this class cancels a loader; loadPlaylist and
                // onHandleIntent detect it through isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() == true || expander.isPending() == true)
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action) == true)
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age defaults to one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && "".equals(filename) == false)
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so a cancel wins over any result, including a playlist
                // that did load.
                if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bcast);
                    return;
                }

                if (playlist != null)
                {
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(bcast);
                }
                return;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action) == true)
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            // A local copy of the static field keeps the source fixed even if setCurrentPlaylist
            // is called during the expand.
            Playlist expandFrom = currentPlaylist;

            if (expandFrom == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String expandFromId = expandFrom.id;

            // Retrieve resources passed in the intent extras.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String newFilename = intent.getStringExtra(EXTRA_FILENAME);

            // "".equals(null) is false, so a null filename with the flag set still sets this true;
            // savePlaylist then rejects the null name and reports ERROR_SAVING.
            boolean doSaveAfterExpanding = ("".equals(newFilename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // The flag is never reset, so after a cancel every later expand in the same instance
            // stops here.
            if (cancelled == true)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandFrom.id);
                return;
            }
            else
            {
                if (expandFrom != null)
                {
                    // Get the resources.
                    Resources res = getResources();

                    if (res != null)
                    {
                        // Start parsing the resources.
                        expander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.name);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typesResId);

                            // Set metadata for the expanded playlist to match
                            // that of the current playlist.
                            expander.files = expandFrom.files;
                            expander.descriptions = expandFrom.descriptions;
                            expander.titles = expandFrom.titles;
                            expander.trackTypes = expandFrom.trackTypes;

                            newPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // Checked after expand, so a cancel that arrives during the expand discards the new
            // playlist.
            if ((expander != null && expander.isCancelled() == true))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandFromId);
                return;
            }

            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // Passes the expanded playlist. currentPlaylist still refers to the source here and
                // is replaced just below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                {
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers reading getCurrentPlaylist see
                    // the expanded playlist.
                    currentPlaylist = newPlaylist;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(bcast);
                }

                if (doSaveAfterExpanding == true)
                {
                    // The save comes after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, newFilename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandFromId);
            }
        }
        else if (ACTION_SAVE.equals(action) == true)
        {
            setStatus(PlaylistStatus.SAVING);
            // With a null currentPlaylist or a missing filename, savePlaylist changes SAVING to
            // ERROR_SAVING and sends an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action) == true)
        {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * On an ACTION_CANCEL intent, marks the service as cancelled, cancels any running
     * loader or expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as the intent arrives, so the cancel takes effect at once
        // rather than waiting behind queued work on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) == true)
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The superclass call queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
