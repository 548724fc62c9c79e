/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist out. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static query methods can read it from any Context. Results go out as
 * local broadcasts named by the action prefix plus "broadcast.…", and a playlist that loads or
 * expands successfully becomes the static current playlist that later EXPAND and SAVE intents use.
 * CANCEL is handled in onStartCommand on the main thread, before queuing, so it can flag the
 * running loader or expander.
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

public class Radio111179_PlaylistManager extends IntentService {

	/**
	 * Mirrors the persisted status, and broadcastError and the not-loaded broadcast send its name.
	 * It is volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives service instances, which IntentService stops once its queue is empty.
	 * It is set after a successful load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the worker's current loader and expander. They are volatile because the main thread
	 * marks them cancelled through these references, and savePlaylist also reuses the loader
	 * field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    public Radio111179_PlaylistManager() {
        super("Radio111179_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without that
     * extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent sendIntent = new Intent(ACTION_LOAD, null, context, Radio111179_PlaylistManager.class);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        sendIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return sendIntent;
    }
    
    /**
     * Prefix for broadcast actions; without its trailing dot it also names the SharedPreferences
     * file that holds the status.
     */
    public static String getActionPrefix() {
    	return "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.";
    }
    
    /**
     * Preferences key under which setStatus stores the enum name.
     */
    private final static String KEY_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.CANCEL";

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
     * Returns null when the load is cancelled, fails, is stale or throws. Cancelled loads leave
     * the status as it was, so the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long timeoutMillis) {
    	Playlist playlist = null;
    	PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before loading, so the age is measured from when the request started.
	    		long start = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// onHandleIntent sees this cancellation afterwards and reports CANCELLED_LOADING.
	    		if (loader.isCancelled()) {
	    			return playlist;
	    		}
	    		if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			return playlist;
	    		}
	    		// check that file isn't out-of-date
	    		long oldness = start - loader.timestamp;
	    		// A zero or negative limit skips this check. With the one-day default of
	    		// 86,400,000 ms, a file stamped 90,000,000 ms before start is STALE, and so is one
	    		// stamped after start, whose age comes out negative.
	    		if (timeoutMillis > 0 && (oldness < 0 || oldness > timeoutMillis)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		// Notified on the worker thread, before onHandleIntent stores the playlist and
	    		// broadcasts it.
	    		AudioService.onPlaylistLoaded(playlist);
	    		return playlist;
	    	} catch (FileNotFoundException e) {
	    		// A missing file is reported as NOT_FOUND rather than as a load error.
	    		newStatus = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		newStatus = PlaylistStatus.ERROR_LOADING;
	    	}
	    	setStatus(newStatus);
    	}
    	return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference name is the action prefix minus its final dot, the same name setStatus
		// writes to. valueOf throws IllegalArgumentException if the stored text is not an enum
		// constant name.
		SharedPreferences sp = context.getSharedPreferences(Radio111179_PlaylistManager.getActionPrefix().substring(0, Radio111179_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(Radio111179_PlaylistManager.KEY_STATUS)) {
				String str = sp.getString(Radio111179_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(str);
			}
        }
    	return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers that wait on loading also wait on an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes through a PlaylistLoader built around the playlist, stored in the shared loader
     * field; this is why onDestroy skips the loader while status is SAVING. A null playlist or a
     * null or empty filename sets ERROR_SAVING and broadcasts an error, as does an IOException;
     * the filename is included when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// save given playlist to filename
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        	return;
        }
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	        // tell everyone playlist saved
	        Intent intent = new Intent();
	        // Success is broadcast with the filename only.
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, (String)null);
		}
    }
    
    /**
     * The field and the preference change together. commit() writes synchronously, so a static
     * readStatus call sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences sp = getSharedPreferences(Radio111179_PlaylistManager.getActionPrefix().substring(0, Radio111179_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
		    	spe.putString(Radio111179_PlaylistManager.KEY_STATUS, newStatus.name());
		    	spe.commit();
			}
        }
    }
    
    /**
     * The STATUS extra carries whatever setStatus set just before, which tells receivers the
     * cause. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // tell everyone an error occurred
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers need it before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks unfinished work cancelled when the service is destroyed. The loader is skipped while
	 * status is SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// stop any unfinished loading or expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// mark the loader as cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day age limit; createLoadIntent always supplies 0, which
			// disables the check.
			final long timeoutMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, (String)null);
	        	return;
	        }
	        // load and parse and store playlist
	        Playlist playlist = loadPlaylist(filename, timeoutMillis);
	        // Checked after loadPlaylist returns. A CANCEL flag, a cancelled loader, or an
	        // expander left cancelled by an earlier EXPAND in this instance each make the load
	        // report CANCELLED_LOADING, even if a playlist came back.
	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, (String)null);
	        } else if (playlist != null) {
	        	// tell everyone playlist loaded
		    	if (playlist != null) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // Stored only on success, so a failed or stale load keeps the previous current
			        // playlist.
			        currentPlaylist = playlist;
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcast);
		    	}
	        } else {
		        // tell everyone playlist not loaded
		        Intent broadcast = new Intent();
		        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
		        // ERROR_LOADING.
		        broadcast.putExtra(EXTRA_STATUS, status.name());
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcast);
	        }
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	        Playlist expanded = null;
	        // Expands the playlist held from the last successful load or expand; if there is none,
	        // the result is ERROR_EXPANDING.
	        Playlist playlist = currentPlaylist;
	        if (playlist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError((String)null, (String)null);
	        	return;
	        }
	        String playlistId = playlist.id;
	        // Each id defaults to 0 when absent, and getStringArray throws
	        // Resources.NotFoundException for an id that names no resource.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty filename disables saving, but a missing one leaves save true, and
	        // savePlaylist then ends in ERROR_SAVING.
	        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError((String)null, playlist.id);
	            return;
	        } else if (playlist != null) {
	        	Resources resources = getResources();
	        	// expand playlist
        		if (resources != null) {
		        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        	if (expander != null) {
			        	String[] filenames = resources.getStringArray(filesResId);
			        	String[] titles = resources.getStringArray(titlesResId);
			        	String[] descriptions = resources.getStringArray(descrsResId);
			        	String[] trackTypes = resources.getStringArray(ttypesResId);
			        	// The expanded playlist keeps the source playlist's files, titles,
			        	// track types and source.
			        	expander.files = playlist.files;
			        	expander.titles = playlist.titles;
			        	expander.trackTypes = playlist.trackTypes;
			        	expander.source = playlist.source;
			        	expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
		        	}
        		}
	        }
	        // A cancellation during expand outweighs any result and leaves currentPlaylist
	        // unchanged.
	        if (expander != null && expander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError((String)null, playlistId);
	        	return;
	        }
	        if (expanded != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expansion before the broadcast is sent and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expanded);
		        // tell everyone playlist expanded
            	if (expanded != null) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = expanded;
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        broadcastManager.sendBroadcast(broadcast);
            	}
	        	// Saving runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
	        	// before PLAYLIST_SAVED or the save error.
	        	if (save) {
	        		savePlaylist(expanded, filename);
	        	}
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError((String)null, playlistId);
	        }
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whichever playlist is current when this intent is handled; savePlaylist sets
			// SAVING again, or ERROR_SAVING if the playlist or filename is missing.
			setStatus(PlaylistStatus.SAVING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent, and stopSelf() leads to onDestroy. The CANCEL intent
	 * still goes to super and is queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio111179_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// mark the loader as cancelled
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
}
