/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND grows the last playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the last playlist to a file. Each step records
 * progress with setStatus, which keeps the status in a field and commits it to private shared
 * preferences, so static queries such as isLoading can answer from any context. Results go out as
 * local broadcasts. The static lastPlaylist links the jobs: LOAD and EXPAND store their result
 * there, and a later EXPAND or SAVE reads it. CANCEL is acted on in onStartCommand, ahead of the
 * queue.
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
 * Manages the loading, expanding, and saving of a {@link Playlist}.
 */
public class Radio111194_PlaylistManager extends IntentService {
    /**
     * Intent actions. LOAD, EXPAND and SAVE are run by onHandleIntent, while CANCEL is acted on in
     * onStartCommand. Each starts with PACKAGE_PREFIX, as do the broadcast actions below.
     */
    private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with PACKAGE_PREFIX;
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in milliseconds; a value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.ERROR";

    private static final String PACKAGE_PREFIX = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager.";
    /**
     * Private preferences file holding the last status under STATUS_KEY; written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111194.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held so that CANCEL and onDestroy can reach the job currently running; replaced by each load
     * and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing here resets it during this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /*
     * Keeps a reference to the playlist that last loaded, so it can be used when expanding.
     */
    private static Playlist lastPlaylist;
    
    public Radio111194_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio111194_PlaylistManager");
    }
    
    /**
     * Creates an {@link Intent} that will start this service to load a playlist.
     * 
     * @param context The context used to build the intent.
     * @param filename The name of the playlist file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load started this way
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }
    
    /**
     * Load a Playlist from a file directly.
     * 
     * @param filename The name of the file to be loaded.
     * @param maxAgeMillis If positive and the file is older than this, it is considered stale and is not read.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null) return playlist;
        
        try{        
            // Captured before load runs, so the time spent reading is not counted in the age.
            long now = System.currentTimeMillis();
    
            // Load the playlist file. To get the Playlist object, call {@link Playlist.PlaylistLoader#getPlaylist(Context)}.
            loader.load(this, filename);
            // A failed or cancelled loader yields null here with status ERROR_LOADING.
            // onHandleIntent then reports CANCELLED_LOADING for a cancel, PLAYLIST_NOT_LOADED for a failure.
            if(loader.hasFailed() || loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            
            // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
            // 90000000, which exceeds the limit, so the status becomes STALE and null is returned;
            // a timestamp later than now gives a negative age, which is also treated as stale.
            long age = now - loader.timestamp;
            if( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) ) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
    
            // Get the Playlist object.
            playlist = loader.getPlaylist(this);
            
            // FRESH is set only once the file has been read and has passed the age check.
            setStatus(PlaylistStatus.FRESH);
        }catch(FileNotFoundException ex){
            // FileNotFoundException is caught before the general IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }catch(IOException ex){
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        
        // Reached only on the success path; every failure branch returns before AudioService is
        // notified.
        AudioService.onPlaylistLoaded(playlist);
        
        return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus, or UNKNOWN if none was stored. The stored name
     * must match a PlaylistStatus constant, since Enum.valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    /**
     * Equals the start of every action and broadcast string here, so receivers can match on it;
     * the extra keys do not share it.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    /**
     * Lets other code set the playlist that EXPAND and SAVE will use, without going through LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader built around it. A null playlist or a null or
     * empty file name ends in ERROR_SAVING and an error broadcast; success ends in SAVED and a
     * PLAYLIST_SAVED broadcast carrying the file name. Runs on the caller's thread, which is the
     * worker thread in both uses here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Assigning the field lets CANCEL in onStartCommand reach the save job; onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;
        
        try{
            loader.save(this, filename);
        }catch(IOException ex){
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Notify now that saving has completed.
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the service status and saves it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the commit, so a broadcastError called right after sees the new
        // status.
        this.status = status;    
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus in another component sees the value
                // once this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends a broadcast with the current status and the given file name and playlist id to indicate an error has
     * occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the status field, so callers must call setStatus before this to report the
        // right status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recent playlist object, null if no playlist is available.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Returns true if the playlist is being expanded in the background.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded in the background.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the playlist is being saved or expanded in the background.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the broadcast manager exists before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left as is, so only a load is marked CANCELLED
        // here; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ( (expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; the
        // CANCEL intent also arrives here but matches no branch.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                
                // Checked after LOADING is set, so an empty name moves the stored status from
                // LOADING to ERROR_LOADING before the error broadcast.
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // A cancelled loader, the cancel flag or a cancelled expander all turn this load
                // into CANCELLED_LOADING.
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // lastPlaylist is replaced only when a playlist came back, so a failed load keeps
                // the previous one for EXPAND and SAVE.
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING alike; receivers tell them apart
                    // by EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }else if (ACTION_EXPAND.equals(action)) {
                // Expand the last playlist with the track arrays given as resource ids, then broadcast the result.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Captured before lastPlaylist is replaced, so error broadcasts after expansion
                // name the playlist that was being expanded.
                String origPlaylistId = lastPlaylist != null ? lastPlaylist.id : null;
                
                // Missing resource-id extras default to 0 and are passed straight to
                // getStringArray.
                final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so with the save flag set, savePlaylist
                // receives null and reports ERROR_SAVING; only an empty name suppresses the save.
                boolean saveWhenDone = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // EXPAND needs lastPlaylist to have been filled by an earlier successful LOAD, an
                // expansion, or setLastPlaylist.
                if(lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // A CANCEL that arrived before this intent was handled stops it before any
                // resources are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(trackFilesResId);
                            String[] titles  = resources.getStringArray(trackTitlesResId);
                            String[] descs = resources.getStringArray(trackDescriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The expander starts from the last playlist's folder, files,
                            // descriptions and track types; expand then receives the four resource
                            // arrays, and build produces the new playlist.
                            expander.folder = lastPlaylist.folder;
                            expander.files = lastPlaylist.files;
                            expander.descriptions = lastPlaylist.descriptions;
                            expander.trackTypes = lastPlaylist.trackTypes;
                            playlist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
                
                // Checked after expand returns, since CANCEL may call expander.cancel while expand
                // is running.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                
                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist while lastPlaylist still holds the one before
                    // expansion; it is replaced just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and the next EXPAND work on the expanded playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // Saving runs on this same thread, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if(saveWhenDone)
                        savePlaylist(playlist, saveFileName);
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever lastPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a job
        // is still running on the worker thread.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if(expander != null){
                    expander.cancel();
                }
                // stopSelf requests shutdown, and onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
        
        // Calling super for every intent, CANCEL included, queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
