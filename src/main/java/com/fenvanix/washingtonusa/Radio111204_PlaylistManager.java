/*
 * Runs playlist work on the service's worker thread: loading from a file, expanding with
 * string-array resources, and saving, each requested by an intent and ending in a local broadcast.
 * onHandleIntent dispatches by action, loadPlaylist does the loading, expand does the expanding,
 * and savePlaylist does the saving. Each stage is recorded by setStatus, which also persists it so
 * that static helpers such as getStatus can read it from any context. The result is kept in a
 * static field, so an expand or save only has data after a load or setCurrentPlaylist.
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

public class Radio111204_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names start with this prefix, which getActionPrefix exposes so
     * callers can match broadcasts by it.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111204.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111204.PlaylistManager";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";    

    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent writes or reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * This field is static, so it outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist. ACTION_EXPAND and ACTION_SAVE read it, and
     * successful loads and expands replace it.
     */
    private static Playlist currentPlaylist;

    // Kept so that loading/expanding can be cancelled when the service is
    // cancelled or destroyed
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Radio111204_PlaylistManager() {
        super("Radio111204_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a playlist of any age. Load
     * intents without this extra use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Radio111204_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    @Override  
    public void onCreate() {  
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }  

    @Override
    public void onDestroy() {
        // The loader field also holds the save loader from savePlaylist. While the status is
        // SAVING it is left alone, so destroying the service does not mark a save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null 
        		&& (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	int filesResId;
    	int titlesResId;
    	int descriptionsResId;
    	int trackTypesResId;
        long maxAgeMillis;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day. With it, a playlist stamped 2 hours ago
                // is accepted, and one stamped 30 hours ago ends as STALE.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and overrides any result, so a
                    // playlist loaded just before the cancel is dropped. A cancelled expander left
                    // from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) 
                    		|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);                                
	                    broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                    	if (playlist != null) {
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding works on the current playlist. Without one, it ends in ERROR_EXPANDING
                // and the error broadcast carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	String playlistId = playlist.id;
                	// Absent resource-id extras default to 0, and getStringArray in expand throws
                	// Resources.NotFoundException for that id.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                			0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                			0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A save after expanding needs the extra set to true and a non-empty filename.
                	// A null filename still passes this test and then ends in ERROR_SAVING inside
                	// savePlaylist.
                	boolean shouldSaveAfterExpanding = !"".equals(filename)
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                			false);
                	
                	Playlist expanded;
                    // The work is skipped if a cancel has already arrived. Cancellation is checked
                    // again afterwards because it can also arrive while expand runs.
                    if (cancelled) {
                    	expanded = null;
                    } else {
                    	expanded = expand(playlist, filesResId, titlesResId, 
                    			descriptionsResId, trackTypesResId);
                    }
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before listeners get
                        // the broadcast, and the save happens only after both.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expanded;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSaveAfterExpanding) {
	                		savePlaylist(expanded, filename);
	                	}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current. If there is none, or no filename is given,
	        	// savePlaylist reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a new loader for each call and keeps it in the field so that cancel and destroy can
     * reach it. A playlist is returned only when loading neither fails nor is cancelled and the
     * loader's timestamp is recent enough. Every other path returns null and leaves the outcome in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long age = now - loader.timestamp;
	                // A maxAgeMillis of 0 or less accepts any age. When a limit applies, a
	                // negative age (a timestamp later than now) counts as STALE.
	                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	                	playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                } else {
                        setStatus(PlaylistStatus.STALE);                    
	                }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);                    
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                    
            }
        }
        return playlist;
    }

    /**
     * The given playlist's own files, titles, descriptions and track types are handed to a new
     * expander before expand receives the four resource arrays, and build() yields the new
     * playlist. Returns null if the playlist or the resources are null.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, 
    		int descriptionsResId, int trackTypesResId) {
    	Playlist expanded = null;
    	Resources resources;
    	String[] files;
    	String[] titles;
    	String[] descriptions;
    	String[] trackTypes;
    	if (playlist != null && (resources = getResources()) != null) {
        	expander = new Playlist.PlaylistExpander(playlist.id, 
        			playlist.name);
        	if (expander != null) {
        		files = resources.getStringArray(filesResId);
        		titles = resources.getStringArray(titlesResId);
        		descriptions = resources.getStringArray(descriptionsResId);
        		trackTypes = resources.getStringArray(trackTypesResId);
        		expander.descriptions = playlist.descriptions;
        		expander.titles = playlist.titles;
        		expander.trackTypes = playlist.trackTypes;
        		expander.files = playlist.files;
        		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
        	}
    	}
    	return expanded;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. Success sends PLAYLIST_SAVED
     * with the filename. A missing playlist or filename, or any IOException, sends an error
     * broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	            try {
	            	loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	        		setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
	    	}
    	}
    }

    /**
     * Commits the status synchronously to private preferences, so getStatus sees the new stage as
     * soon as this returns. Every broadcastError call follows a setStatus because the error
     * broadcast carries the current status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREF_STATUS, playlistStatus.name());
	            editor.commit();
	        }
        }
    }
    
    /**
     * The filename and playlist id are added only when not null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);                                
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Reads the status that setStatus persisted, or UNKNOWN if none was ever stored, so it still
     * reports the last stage after the service stops. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
    }

    /**
     * EXPANDING counts both as loading here and as saving-or-expanding below.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

}
