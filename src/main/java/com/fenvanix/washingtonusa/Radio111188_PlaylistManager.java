/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved file, EXPAND fills the
 * shared playlist from string-array resources, and SAVE writes the shared playlist to a file. The
 * CANCEL intent is handled earlier, in onStartCommand. Each step records a PlaylistStatus both in
 * the status field and in a SharedPreferences file, so the static helpers can read it from any
 * ContextWrapper. Results go out as local broadcasts carrying filename, playlist ID or status
 * extras. A loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and
 * SAVE take as their input, so they need a prior LOAD, EXPAND or setSharedPlaylist call.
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

import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111188_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is the only input EXPAND and SAVE read.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread; set by CANCEL and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist accept a cached file of any age, so this intent never ends
	 * in STALE; an intent without the extra gets the 86400000 ms (24 hour) default instead.
	 */
	static Intent createLoadIntent(Context context, String relativeFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio111188_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", relativeFilename);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * The preferences name is the action prefix without its trailing dot, the same name setStatus
	 * writes to; with no STATUS key yet the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
		// Check for null SharedPreferences to avoid NullPointerException:
		SharedPreferences sharedPrefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String s = sharedPrefs.getString("STATUS", UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public Radio111188_PlaylistManager() {
		super("Radio111188_PlaylistManager");
	}

	/**
	 * The trailing dot lets action and broadcast names be appended directly, and getStatus and
	 * setStatus strip it.
	 */
	public static String getActionPrefix() {
		String actionPrefix = "com.fenvanix.washingtonusa.Radio111188.PlaylistManager.";
		return actionPrefix;
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file is read. The status is then STALE, NOT_FOUND or ERROR_LOADING,
	 * or it stays as it was if prepare left the loader cancelled.
	 */
	private Playlist loadPlaylist(String relativeFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so onDestroy and CANCEL can mark this loader cancelled from another
		// thread.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long t0 = System.currentTimeMillis();
				playlistLoader.load(this, relativeFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age of the cached file: with t0 = 5000 and a timestamp of 2000 the age is
					// 3000, accepted when maxAgeMillisecs is 0 or at least 3000; a timestamp later
					// than t0 gives a negative age and STALE whenever a positive max age is set.
					long elapsedTimeMillisecs = t0 - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || ((elapsedTimeMillisecs >= 0) 
							&& (elapsedTimeMillisecs <= maxAgeMillisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(FRESH);	
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Cached file is too old.
						setStatus(STALE);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast; on
	 * success the status becomes SAVED and PLAYLIST_SAVED carries the filename. The field is
	 * replaced by a saving loader, which onDestroy leaves running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String relativeFilename) {
		boolean error = false;
		
		if (playlist == null || relativeFilename == null 
				|| "".equals(relativeFilename)) {
			error = true;
		} else {
			setStatus(SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, relativeFilename);
					setStatus(SAVED);
					
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Pass filename to receiver.
					i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", relativeFilename);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				} 
			}
		}
		
		if (error) {
			setStatus(ERROR_SAVING);
			broadcastError(relativeFilename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus in any component sees the new value before the
	 * broadcasts that follow.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		// Check for null SharedPreferences to avoid NullPointerException:
		SharedPreferences sharedPrefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit(); 
			if (editor != null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String relativeFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass status as extra.
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (relativeFilename != null) {
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", relativeFilename);
		}
		if (playlistId != null) {
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);		
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		boolean expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus loadingStatus = getStatus(cw);
		boolean loading = ((loadingStatus == PlaylistStatus.LOADING) 
				|| (loadingStatus == PlaylistStatus.EXPANDING)
				);
		return loading;
	}
	
	/**
	 * EXPANDING also counts as saving, so during expansion both isLoading and isSaving return
	 * true.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus savingStatus = getStatus(cw);
		boolean saving = ((savingStatus == PlaylistStatus.SAVING) 
				|| (savingStatus == PlaylistStatus.EXPANDING)
				);
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up local broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING && 
			playlistLoader != null && (playlistLoader.isRunning() 
				|| playlistLoader.isPending())) {
			// Sets the loader state directly; the loader is expected to stop when it sees
			// CANCELLED.
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD sets LOADING first, so isLoading is true for the whole load.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(LOADING);
            	final String relativeFilename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
            	final long maxAgeMilliSecs = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist = null;
                if (relativeFilename != null && !"".equals(relativeFilename)) {
                	playlist = loadPlaylist(relativeFilename, maxAgeMilliSecs);
                	
                	// Check for manual cancellation.
            		if (cancelled 
            				|| (playlistLoader != null && playlistLoader.isCancelled())
        					|| (playlistExpander != null && playlistExpander.isCancelled())
            				) {
            			setStatus(CANCELLED_LOADING);
            			broadcastError(relativeFilename, null);
            			return;
            		} else if (playlist != null) {
	            		if (playlist != null) {
	        		        Intent i = new Intent();
	        		        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        		        i.addCategory(Intent.CATEGORY_DEFAULT);
	        		        // Store playlist as shared.
	        		        sharedPlaylist = playlist;
	        		        // Pass filename to receiver.
	        		        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", relativeFilename);
	        		        // Pass playlist ID to receiver.
	        		        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        		        broadcaster.sendBroadcast(i);
	        			}
	            		return;
            		} else {
            			// The load was not cancelled but gave no playlist. The STATUS extra tells
            			// receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when a
            			// cancelled loader left it unchanged.
            			Intent i = new Intent();
            			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            			i.addCategory(Intent.CATEGORY_DEFAULT);
            			// Pass status as extra.
            			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
            			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", relativeFilename);
            			broadcaster.sendBroadcast(i);
            		}
                } else {
                	// A missing or empty filename never reaches loadPlaylist.
                	setStatus(ERROR_LOADING);
                	broadcastError(relativeFilename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(EXPANDING);
            	// The stub is the playlist from the last LOAD, EXPAND or setSharedPlaylist;
            	// expansion builds a new playlist from it.
            	Playlist stub = sharedPlaylist;
            	Playlist playlist = null;
            	String playlistId = null;
            	if (stub != null) {
            		playlistId = stub.id;
            		// Missing resource extras default to 0, which is not a valid resource id, so
            		// getStringArray throws for it.
            		final int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int tracktypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String relativeFilename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
            		// A null filename passes this test, and savePlaylist then rejects it with
            		// ERROR_SAVING.
            		final boolean saveAfterExpanding = 
            				!"".equals(relativeFilename) 
            				&& intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		if (cancelled) {
            			setStatus(CANCELLED_EXPANDING);
            			broadcastError(null, stub.id);
            			return;
            		} else if (stub != null) {
            			Resources resources = getResources();
	                	if (resources != null) {
	                		playlistExpander = new PlaylistExpander(stub.id, stub.name);
	                		if (playlistExpander != null) {
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(tracktypesResId);
		                		// The source arrays are taken from the stub rather than
		                		// left at the expander's own values.
		                		playlistExpander.files = stub.files;
		                		playlistExpander.titles = stub.titles;
		                		playlistExpander.descriptions = stub.descriptions;
		                		playlistExpander.trackTypes = stub.trackTypes;
		                		playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
            		}
                	// A cancel that arrives during expand shows up here even though playlist may
                	// have been built.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (playlist != null) {
                		setStatus(EXPANDED);
            			AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
            		        Intent i = new Intent();
            		        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            		        i.addCategory(Intent.CATEGORY_DEFAULT);
            		        // Store playlist as shared.
	            	        sharedPlaylist = playlist;
            		        // Pass playlist ID to receiver.
            		        i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		        broadcaster.sendBroadcast(i);
            			}
            			// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
            				savePlaylist(playlist, relativeFilename);
            			}
            		} else {
                    	setStatus(ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
            	} else {
            		// No shared playlist to expand, so there is no ID to report.
            		setStatus(ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again; setting it here as well covers the time before
            	// that call.
            	setStatus(SAVING);
            	Playlist playlist = sharedPlaylist;
            	String relativeFilename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, relativeFilename);
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL takes effect at once on the main thread instead of waiting behind queued
			// work. The intent is still passed to super and queued, but onHandleIntent matches no
			// branch for it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop service if not already stopped.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
