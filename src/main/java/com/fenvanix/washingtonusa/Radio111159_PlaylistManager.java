/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist, expanding builds a new playlist from the current one plus
 * string-array resources, and saving goes through savePlaylist, with expand able to chain into a
 * save. Every step records a PlaylistStatus both in a field and in shared preferences, so the
 * static getStatus, isLoading, isExpanding and isSaving can read progress from other components.
 * The static loadedPlaylist holds the current playlist across service instances. A cancel intent
 * is acted on in onStartCommand on the main thread, so it can flag work already running on the
 * worker thread.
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

public class Radio111159_PlaylistManager
extends IntentService
{
    /**
     * Action and broadcast names start with this prefix, which getPrefix returns to callers;
     * extras and the preferences file use the separate prefixes below.
     */
    private static final String BROADCAST_PREFIX           = "com.fenvanix.washingtonusa.Radio111159.PlaylistManager.";
    private static final String EXTRA_PREFIX               = "com.fenvanix.washingtonusa.PlaylistManager.";
    /**
     * Name of the shared-preferences file where setStatus stores the status under PREF_STATUS.
     */
    private static final String PREFS_NAME                 = "com.fenvanix.washingtonusa.Radio111159.PlaylistManager";

    /**
     * Intent actions handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD                = BROADCAST_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND              = BROADCAST_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                = BROADCAST_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL              = BROADCAST_PREFIX + "action.CANCEL";
    
    /**
     * Local broadcasts, all sent with category DEFAULT: LOADED carries filename and playlist id,
     * NOT_LOADED carries status and filename, EXPANDED carries the playlist id, SAVED carries the
     * filename, and ERROR carries the status plus whichever of filename and id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR            = BROADCAST_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These four extras hold string-array resource ids read by the expand action, one array per
     * entry field; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String PREF_STATUS                = "STATUS";
    
    /**
     * Current playlist, static so it outlives each service instance; set after a successful load
     * or expand or through setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist     loadedPlaylist             = null;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread by
     * onHandleIntent, hence volatile; cancelled is set only by a cancel intent.
     */
    private volatile boolean            cancelled;
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    private LocalBroadcastManager     broadcastManager;
    /**
     * Last status set, mirroring the value stored in preferences; it is the status put into error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    
    public Radio111159_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio111159_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist accept
     * the file whatever its age, whereas an intent without that extra gets a 24-hour default.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
                                       Radio111159_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }
    
    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, so a cancel can reach
     * it. Returns the playlist only when its age fits maxAgeMillis, after setting FRESH and
     * handing it to AudioService; otherwise returns null with status left as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is taken before load runs, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled builds nothing and sets no status here, so status
                // stays LOADING unless the caller sees the cancel; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: a timestamp 5,000 ms before now with maxAgeMillis 86,400,000 gives
                    // age 5,000, so the playlist is FRESH; a timestamp after now gives a negative
                    // age and STALE, unless maxAgeMillis is 0 or less.
                    long lastModifiedAge = now - loader.timestamp;
                    if ((maxAgeMillis <= 0)  || ((lastModifiedAge >= 0) && (lastModifiedAge <= maxAgeMillis)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) 
            {
                // A missing file is reported as NOT_FOUND rather than as a load error; this catch
                // must stay ahead of the IOException one because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the status stored by setStatus, so it works from any context without a running
     * service, and returns UNKNOWN when nothing is stored; the stored string must match a
     * PlaylistStatus name for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    static public String getPrefix()
    {
        return BROADCAST_PREFIX;
    }
    
    /**
     * Replaces the static current playlist that later expand and save actions use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    /**
     * Writes playlist to filename through a PlaylistLoader wrapping it, setting SAVED and
     * broadcasting PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {   // We got a playlist and a filename to save it to
            // SAVING is set before the write, so onDestroy leaves this loader alone while it
            // saves.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) try
                   {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                       
                        broadcastManager.sendBroadcast(broadcast);
                        
                   } catch (IOException e) 
                   {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                   }
        }  
        
        return;
    }
    
    /**
     * Updates the field and the preferences copy; commit writes synchronously, so a getStatus call
     * from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        SharedPreferences.Editor ed = null;
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && ((ed = prefs.edit()) != null))
        {
            ed.putString(PREF_STATUS, status.name());
            ed.commit();
        }
    }
    
    /**
     * Sends BROADCAST_ERROR carrying the current status, so setStatus must run first for the
     * broadcast to name the right failure.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * isLoading counts EXPANDING as loading, and isSaving below also counts EXPANDING, so a caller
     * checking either one sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)    // Don't cancel the loader while it is saving the playlist
        {
            // The loader is cancelled by setting its state directly to CANCELLED when it is
            // running or pending; the expander is cancelled whatever the status.
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // within this service; a queued cancel intent lands in the empty last branch.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set status to loading
                setStatus(PlaylistStatus.LOADING);
                // Get the file to load and the maximum age of a usable playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without trying to load.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {   // Try to load the playlist file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so even a playlist that was
                    // read is dropped and CANCELLED_LOADING is reported; the expander check also
                    // covers an expander left from an earlier expand on this instance.
                    if (cancelled || (loader != null) && loader.isCancelled() ||
                                     (expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) 
                        {   // Load was successful. Broadcast that the playlist
                            // was loaded
                            Intent broadcast;
                            
                            if (playlist != null)
                            {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // On the load path, only this point replaces the static current
                                // playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {   // No playlist was loaded; broadcast the status
                            // telling why
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set status to expanding
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on this local reference, so a later setCurrentPlaylist does not
                // change which playlist is expanded here.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null)
                {   // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Get the resource arrays describing the entries
                int filesResId =        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =       intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Get the filename to save the expanded playlist to, if asked
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped for an empty filename; for a null filename the flag is still
                // read, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : 
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Expand the playlist unless cancelled
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is stored in the field before expanding so a cancel intent
                        // or onDestroy can stop it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Track types, descriptions, files and titles come from the old playlist; only
                            // the added entries come from the resource arrays.
                            expander.trackTypes = oldPlaylist.trackTypes;
                            expander.descriptions = oldPlaylist.descriptions;
                            expander.files = oldPlaylist.files;
                            expander.titles = oldPlaylist.titles;
                            
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                               .build();
                            
                        }
                    }
                }
                
                // A cancel takes priority even when build returned a playlist; the current
                // playlist is then left unchanged.
                if ((expander != null) && expander.isCancelled())
                { // Cancel expanding the playlist and broadcast that status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else if (playlist != null)
                { // Expand was successful. Broadcast that the playlist
                  // was expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist before loadedPlaylist is swapped
                    // for it.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null)
                    { // We got a non-null playlist, so broadcast it
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion before PLAYLIST_SAVED or a save error.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {   // We didn't expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist writes the static current playlist, so nothing is saved until a
                // load, an expand or setCurrentPlaylist has supplied one.
                setStatus(PlaylistStatus.SAVING);
                // Get filename for saved playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {   // Cancelling is handled in onStartCommand
            }
       }
    }
    /**
     * Runs on the main thread as each start intent arrives, before IntentService queues it, so a
     * cancel reaches a load or expand already running on the worker thread. It sets the cancelled
     * flag, cancels any loader and expander, and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {   // Stop loading, expanding or saving the playlist
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
