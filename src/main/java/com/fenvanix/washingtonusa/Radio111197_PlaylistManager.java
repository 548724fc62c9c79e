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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111197_PlaylistManager extends IntentService {
    // Intent action to load (parse) a playlist xml file
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    // Intent action to expand the current playlist from string-array resources
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    // Intent action to save the current playlist to an xml file
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

    // The current playlist (the one that was last loaded, expanded or set)
    static private Playlist currentPlaylist = null;

    // Name of the prefs file
    private static String prefsFileName = "com.fenvanix.washingtonusa.Radio111197.PlaylistManager";
    // Name of the pref that stores the current status of this service object
    private static String prefStatus = "STATUS";

    // Prefix of the intent actions handled and broadcast by this service.
    public static String getActionPrefix() {
        // The same prefix builds both the handled actions and the broadcast actions, so changing
        // it changes every action that receivers must match.
        return "com.fenvanix.washingtonusa.Radio111197.PlaylistManager.";
    }

    // Intent extras for all operations
    private static String EXTRA_PLAYLIST_XML_FILENAME() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    }
    private static String EXTRA_PLAYLIST_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    }
    private static String EXTRA_PLAYLIST_XML_MAX_AGE() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    // Intent extras for the expand operation
    private static String EXTRA_FILES_RES_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    }
    private static String EXTRA_TITLES_RES_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    }
    private static String EXTRA_DESCRIPTIONS_RES_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }
    private static String EXTRA_TRACK_TYPES_RES_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }
    private static String EXTRA_SAVE_AFTER_EXPANDING() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    // Local broadcast manager used to signal results to activities
    private LocalBroadcastManager broadcaster;

    // The playlist loader, for this service object
    private volatile Playlist.PlaylistLoader loader;

    private static String STATUS_RES_ID() {
        return "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    }

    // The current status of this service object
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio111197_PlaylistManager() {
        super(Radio111197_PlaylistManager.class.getSimpleName());
    }

    // Creates an intent that loads the given playlist xml file regardless of its age
    static Intent createLoadIntent(Context context, String xmlFile) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Radio111197_PlaylistManager.class);
        intent.putExtra(Radio111197_PlaylistManager.EXTRA_PLAYLIST_XML_FILENAME(), xmlFile);
        // A max age of 0 skips the staleness check in loadPlaylist. Without this extra the default
        // is 24 hours.
        intent.putExtra(Radio111197_PlaylistManager.EXTRA_PLAYLIST_XML_MAX_AGE(),
                0L);
        return intent;
    }

    /*
     * Attempts to load a Playlist from the given xml file.  Returns null if
     * the loading failed or was cancelled, or if xmlMaxAge is positive and
     * the file is older than xmlMaxAge.
     */
    private Playlist loadPlaylist(String xmlFileName, long xmlMaxAge)
    {
        Playlist playlist = null;

        // A fresh loader is made for each load, so a cancel from onStartCommand or onDestroy
        // reaches the operation now in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, and loader.timestamp is subtracted afterwards.
                // For example, now 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
                // which is 10 minutes.
                long xmlAge = System.currentTimeMillis();
                loader.load(this, xmlFileName);
                // Returns null with status ERROR_LOADING; the caller tells a cancel apart from a
                // failure by asking the loader.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // A negative age means a timestamp in the future, and it counts as stale whenever
                // a positive max age is given.
                xmlAge -= loader.timestamp;
                // If xmlMaxAge has been specified (positive), then we check
                // whether the version, specified by the file, is stale.  If stale, return null
                if ((xmlMaxAge > 0) && (xmlAge < 0 || xmlAge > xmlMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Status becomes FRESH only after the read succeeds. AudioService is notified
                // before the caller replaces currentPlaylist.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers need no reference to the service.
     * Returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefStatus)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant, for example after a constant is renamed.
            status = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString(prefStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist major) {
        Radio111197_PlaylistManager.currentPlaylist = major;
    }

    private void savePlaylist(Playlist playlist, String saveAsXmlFileName) {
        IOException ioEx = null;

        // A null or empty file name writes nothing and sends an error broadcast carrying no
        // playlist id.
        if (playlist == null || saveAsXmlFileName == null || "".equals(saveAsXmlFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAsXmlFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, saveAsXmlFileName);
        }
        catch (IOException e) {
            ioEx = e;
        }
        if (ioEx != null) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAsXmlFileName, null);
            return;
        }
        // SAVED is persisted before PLAYLIST_SAVED is broadcast, so a receiver that queries
        // getStatus sees it.
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_XML_FILENAME(), saveAsXmlFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so the stored status is current before any later broadcast.
        this.status = status;

        // Persist the current status, so that other components can query it
        SharedPreferences prefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefStatus, status.name());
                // Returns true if it committed to disk
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String xmlFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was set last, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(STATUS_RES_ID(), status.name());
        if (xmlFileName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_XML_FILENAME(), xmlFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID(), playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expansion counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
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

        // Initialize broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is not cancelled while saving is under way.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null && (loader.isRunning() || loader.isPending()))) {
                // Cancel the loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop an expansion that is still in progress
        if ((this.expander != null &&
                ((this.expander.isRunning() || this.expander.isPending())))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing here clears
     * it, so it stays true for the rest of this service instance.
     */
    volatile private boolean cancelled;

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is persisted before the file name is checked.
            setStatus(PlaylistStatus.LOADING);
            String xmlFileName = intent.getStringExtra(EXTRA_PLAYLIST_XML_FILENAME());
            long xmlMaxAge = intent.getLongExtra(EXTRA_PLAYLIST_XML_MAX_AGE(),
                    86400000L); // 24 hours in milli-seconds
            if (xmlFileName == null || "".equals(xmlFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(xmlFileName, null);
                return;
            }
            playlist = loadPlaylist(xmlFileName, xmlMaxAge);

            // A cancel from any source wins over a loaded playlist, which is then neither made
            // current nor broadcast as loaded.
            if (this.cancelled ||
                    (loader != null && (loader.isCancelled())) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(xmlFileName, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_XML_FILENAME(), xmlFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID(), playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // The status extra can be STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS_RES_ID(), status.name());
                broadcastIntent.putExtra(EXTRA_PLAYLIST_XML_FILENAME(), xmlFileName);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the current playlist, so a load or set must come first.
            Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpanded.id;
            // A missing resource id extra stays 0, which is not a valid resource, so
            // getStringArray throws Resources.NotFoundException; all four ids must be sent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID(), 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID(), 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID(), 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID(), 0);
            String xmlFileName = intent.getStringExtra(EXTRA_PLAYLIST_XML_FILENAME());
            // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(xmlFileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING(), false);

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            }
            else if (unexpanded != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The volatile field is read once into a local, so the calls below all use
                        // one object.
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.files = unexpanded.files;
                        currentExpander.titles = unexpanded.titles;
                        currentExpander.descriptions = unexpanded.descriptions;
                        currentExpander.trackTypes = unexpanded.trackTypes;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand overrides its result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID(), playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving happens after the EXPANDED broadcast, and its status then overwrites
                // EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, xmlFileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again after its own input checks.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_XML_FILENAME()));
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

    /* Extra on-start processing, when starting up each time.  Note,
       this is currently only used to process the ACTION_CANCEL intent
       telling the service to cease whatever operation it is doing.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the current operation ends.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Signal the expander that it must discontinue expanding
                    expander.cancel();
                }
                // onDestroy cancels the loader and the expander again if they are still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent has no branch for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Action that, when received by onStartCommand, requests this service to
    // cease the current operation.
    private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
}
