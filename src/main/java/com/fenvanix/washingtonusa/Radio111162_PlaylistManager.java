/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in a static field shared with callers. Each step
 * records its status in a volatile field and in private shared preferences, so the static queries
 * such as isLoading read the saved status without a running instance. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or error with a status extra. Expanding needs a
 * playlist already loaded or set, and a cancel intent raises flags in onStartCommand before it is
 * queued.
 */
package com.fenvanix.washingtonusa;

import static com.fenvanix.washingtonusa.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio111162_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file and key under which setStatus saves the status name and getStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111162.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so it survives between intents and instances; load, expand and setLoadedPlaylist
	 * write it, while expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	public Radio111162_PlaylistManager() {
		super("Radio111162_PlaylistManager");		
	}

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, which applies only
     * when maxAge > 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111162_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * left behind tells which: STALE, NOT_FOUND, ERROR_LOADING for unreadable or failed reads, or
     * still LOADING for cancelled reads.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistLoader playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
        	// Published in the field so that a cancel or onDestroy on the main thread can mark
        	// this loader as cancelled while load runs.
        	loader = playlistLoader;
            try {
            	// The time is taken before the read, so time spent loading does not add to the
            	// age.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// A playlist older than maxAge, or dated in the future, is stale.
                	long age = now - loader.timestamp;
                	// Example: with maxAge 86400000 (one day) and a timestamp 25 hours old, age is
                	// 90000000, which is more than maxAge, so the playlist is STALE and null is
                	// returned.
                	if (maxAge > 0 && (age < 0 || age > maxAge)) {
                		setStatus(STALE);
                		return null;
                	}
                	playlist = loader.getPlaylist(this);
                	setStatus(FRESH);
                	// The audio service is told about the new playlist before the caller
                	// broadcasts it.
                	AudioService.onPlaylistLoaded(playlist);                
                } else if (!loader.isCancelled()) {
                	setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            } 
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
    	}
    	return status;
    }

	public static String getPrefix() {
		return "com.fenvanix.washingtonusa.Radio111162.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(SAVING);
			PlaylistLoader playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				loader = playlistLoader;
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Sent only after save returns without an IOException; any exception leaves
					// success false and leads to the error branch.
					broadcastManager.sendBroadcast(broadcastIntent);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		if (!success) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so other components that call the static status queries see the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Reads the status field for EXTRA_STATUS, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destroy; only a load still running or
		// pending is marked cancelled.
		if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String empty = "";
            if (ACTION_LOAD.equals(action)) {    
            	setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !empty.equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
	    			// The flag, the loader or the expander may each have been marked by
	    			// onStartCommand, and any of them makes this a cancelled load, even if a
	    			// playlist came back.
	    			if (cancelled ||
	    				((loader != null) && loader.isCancelled()) ||
	    				((expander != null) && expander.isCancelled())) {
	    				setStatus(CANCELLED_LOADING);
	    				broadcastError(filename, null);
	                } else if (playlist != null) {
	                	if (playlist != null) {
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The static field is replaced before the broadcast, so receivers that
	                		// call getLoadedPlaylist get the new playlist.
	                		loadedPlaylist = playlist;
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                } else {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or
	                	// LOADING for a cancelled read.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(broadcastIntent);
	                }
                } else {
                	setStatus(ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(EXPANDING);
            	Playlist playlist = null;
            	// A local copy, so the whole expansion works on one playlist even if the static
            	// field is replaced meanwhile.
            	Playlist loaded = loadedPlaylist;
            	if (loaded != null) {
                String playlistId = loaded.id;
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the extra set to true and a non-empty name; a null filename passes
            	// this test, and savePlaylist then reports ERROR_SAVING.
            	boolean save = (!empty.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	// A cancel that arrived before expansion started ends the request here with no
            	// expander created.
            	if (cancelled) {
            		setStatus(CANCELLED_EXPANDING);
            		broadcastError(null, loaded.id);
            		return;
            	} else if (loaded != null) {
        		Resources resources = getResources();
        		if (resources != null) {
        			expander = new PlaylistExpander(loaded.id, loaded.name);
        			if (expander != null) {
        				String[] filenames = resources.getStringArray(filenamesResId);
        				String[] titles = resources.getStringArray(titlesResId);
        				String[] descriptions = resources.getStringArray(descriptionsResId);
        				String[] trackTypes = resources.getStringArray(trackTypesResId);
        				// The expander starts with the loaded playlist's own lists; the four
        				// resource arrays are passed to expand.
        				expander.files = loaded.files;
        	    		expander.titles = loaded.titles;
        	    		expander.descriptions = loaded.descriptions;
        	    		expander.trackTypes = loaded.trackTypes;
        				playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
        			}
        		}
            	}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is replaced before the broadcast, so receivers read the
						// expanded playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so receivers see EXPANDED before
					// SAVED or the save error.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            	} else {
    				// With no loaded playlist there is nothing to expand, so the error carries
    				// neither filename nor id.
    				setStatus(ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when it
            	// is not.
            	setStatus(SAVING);
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the flags reach a request already running on the worker
		// thread. The cancel intent is still queued by super, and onHandleIntent does nothing with
		// it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			PlaylistLoader playlistLoader = loader;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			PlaylistExpander playlistExpander = expander;
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
