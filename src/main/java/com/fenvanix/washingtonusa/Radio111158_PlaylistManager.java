/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each job moves a
 * PlaylistStatus through setStatus, which keeps it both in a field and in shared preferences, so
 * the static status queries can read it from any context. Each load, expand or save job ends by
 * sending a local broadcast whose action tells the outcome. Loads and expansions replace the
 * static currentPlaylist and notify AudioService. Expanding works on whatever currentPlaylist
 * holds, so a load or setCurrentPlaylist must come first, and saving writes currentPlaylist or the
 * freshly expanded playlist.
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

public class Radio111158_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX="com.fenvanix.washingtonusa.Radio111158.PlaylistManager.";
    private static final String EXTRA_PREFIX="com.fenvanix.washingtonusa.PlaylistManager.extra.";
    
    private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
    
    private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
    /**
     * Age limit in milliseconds for a loaded file; 0 or less turns the staleness check off, and an
     * absent extra means 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    
    /**
     * Honored only together with a filename extra that is not empty; see saveAfterExpanding in
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    // For broadcast messages.
    private static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
    
    private static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
    
    /**
     * Shared by all instances and static callers; set by successful loads and expansions and by
     * setCurrentPlaylist, and read as the input for expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for this service instance, so later queued loads and expansions end
     * as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Hold the running job so onStartCommand and onDestroy can cancel it from another thread;
     * savePlaylist also replaces loader with one wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it for their EXTRA_STATUS.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    public Radio111158_PlaylistManager() {
        super("Radio111158_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. A
     * cancelled load leaves the status as the caller set it, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist=null;
        loader=new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                // Captured before loading, so age is measured from the start of the request.
                // Example: a timestamp 90,000,000 ms before now with maxAge 86,400,000 gives age
                // 90,000,000 > maxAge, so STALE; a timestamp in the future gives a negative age
                // and is also STALE.
                long now=System.currentTimeMillis();
                
                loader.load(this, filename);
                // ERROR_LOADING is skipped when the loader was cancelled, which leaves
                // onHandleIntent to set CANCELLED_LOADING instead.
                if(loader.hasFailed() && !loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;
                
                long age=now-loader.timestamp;
                // A maxAge of 0 or less skips this check entirely, which is what createLoadIntent
                // asks for.
                if(maxAge>0 && (age<0 || age>maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null; // do not use
                } else {
                    playlist=loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND and any other read error as
                // ERROR_LOADING; both paths return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Builds an explicit load request whose max age of 0 disables the staleness check, whereas a
     * load intent without that extra would use the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent=new Intent(ACTION_LOAD, null, context, Radio111158_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // The preferences file is named by ACTION_PREFIX without its trailing dot, the same name
        // setStatus writes to. A stored name that is not a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException.
        SharedPreferences prefs=wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        PlaylistStatus prefsStatus=PlaylistStatus.UNKNOWN;
        if(prefs!=null && prefs.contains("STATUS"))
            prefsStatus=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            
        return prefsStatus;
    }
    
    /**
     * @return the actionPrefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These queries read the persisted status rather than a live field, so they work from any
     * context without binding to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefsStatus=getStatus(wrapper);
        boolean loadingOrExpanding=prefsStatus==PlaylistStatus.LOADING || prefsStatus==PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus prefsStatus=getStatus(wrapper);
        boolean savingOrExpanding=prefsStatus==PlaylistStatus.SAVING || prefsStatus==PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * Saving goes through a PlaylistLoader wrapping the playlist. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename; only success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader=new Playlist.PlaylistLoader(playlist);
            if(loader==null)
                return;
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent=new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(broadcastIntent);
                
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the persisted value in step; commit writes synchronously, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;

        SharedPreferences prefs=getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if(editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers tell the kind of error from EXTRA_STATUS, so callers set the status before calling
     * this; filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        if(playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained before any intent is handled, since every load, expand and save path ends in a
        // local broadcast.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they reach a job that is already running.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            // Setting the flag, the loader state and the expander's cancel lets the job see
            // cancellation whichever of the three it checks.
            cancelled=true;
            
            if(loader!=null)
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if(expander!=null)
                expander.cancel();
            
            // stopSelf leads to onDestroy, which cancels any loader or expander still running or
            // pending.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running because savePlaylist reuses the loader field; only a
        // load is cancelled here.
        if(status!=PlaylistStatus.SAVING)
            if(loader!=null && (loader.isRunning() || loader.isPending()))
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if(expander!=null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            final String action=intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is set before any check, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means 24 * 3600 * 1000 = 86,400,000 ms.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l*3600l*1000l);
                
                if(filename!=null && !"".equals(filename)) { // load playlist from file
                    Playlist loadedPlaylist=loadPlaylist(filename, maxAge);
                    
                    // The load counts only if nothing was cancelled through the flag, the loader
                    // or the expander; otherwise the request ends as CANCELLED_LOADING below.
                    if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                        if(loadedPlaylist!=null) {
                            if(loadedPlaylist!=null) {
                                Intent broadcastIntent=new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist=loadedPlaylist;
                                
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            return;
                        } else { // do not use
                            // loadPlaylist returned null without cancellation, so EXTRA_STATUS
                            // carries the reason it set: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                            
                            return;
                        }
                    }

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null or empty filename cannot be loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by the last load, expansion or
                // setCurrentPlaylist; without one the job ends as ERROR_EXPANDING with no playlist
                // id.
                Playlist playlistToExpand=currentPlaylist;
                Playlist expandedPlaylist;
                if(playlistToExpand!=null) {
                    String playlistId=playlistToExpand.id;
                    
                    // Each of the four resource ids must be supplied: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not the empty
                    // string; a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it before any work is
                    // done.
                    if(cancelled) {
                        expandedPlaylist=null;
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if(playlistToExpand!=null) {
                        expandedPlaylist=null;
                        Resources r=getResources();
                        if(r!=null) {
                            // The expander is seeded with the current playlist's tracks and then
                            // given the four resource arrays.
                            expander=new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(expander!=null) {
                                String[] filenames=r.getStringArray(filesResId);
                                String[] titles=r.getStringArray(titlesResId);
                                String[] descriptions=r.getStringArray(descriptionsResId);
                                String[] trackTypes=r.getStringArray(trackTypesResId);
                                
                                expander.descriptions=playlistToExpand.descriptions;
                                expander.titles=playlistToExpand.titles;
                                expander.files=playlistToExpand.files;
                                expander.trackTypes=playlistToExpand.trackTypes;
                                
                                expandedPlaylist=expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else
                        expandedPlaylist=null;

                    // Cancellation during expand is checked first, so any playlist built by then
                    // is not used.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if(expandedPlaylist!=null) {
                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaces the playlist that was expanded, so a later expand or save
                            // starts from this one.
                            currentPlaylist=expandedPlaylist;
                            
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving runs in this same job, moving the status on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Writes currentPlaylist; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
