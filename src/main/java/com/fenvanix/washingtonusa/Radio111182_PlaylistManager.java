package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 */
public class Radio111182_PlaylistManager extends IntentService {
	
	// Actions
	/**
	 * Action to load or re-load playlist
	 * Must include EXTRA_FILENAME for playlist file
	 * May include EXTRA_MAX_AGE_MILLISECS for checking freshness (default one day).  If
	 * playlist file older than this, load does not occur and status is STALE
	 */
	public static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.LOAD";
	
	/**
	 * Action to expand playlist
	 * May include EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING
  	 */
	public static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save playlist
	 * Must include EXTRA_FILENAME or an error is reported
  	 */
	public static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel playlisting
  	 */
	public static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.CANCEL";
	
	/**
	 * Status is kept in this preferences file so the static getStatus helpers can read it from any
	 * component, even when this service is not running.
	 */
	private static final String SHARED_PREF_NAME = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager";
	
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	// Intent extras
	/**
	 * Name of playlist file to load or save
	 */
	public static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	
	/**
	 * Id of the playlist
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Playlist status name
	 */
	public static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	
	/**
	 * Maximum age for loaded playlist will be
	 * used as freshness check.  If file older than
	 * this, status will be set to STALE
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Flag to decide whether to save playlist
	 * to file after expansion
  	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Id (R.array) of files for expanding
  	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Id (R.array) of titles for expanding files
  	 */
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Id (R.array) of descriptions for expanding files
  	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Id (R.array) of track types for expanding files
  	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Broadcasts
	/**
	 * Broadcast when playlist successfully loaded,
	 * playlist saved to currentPlaylist,
	 * includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_LOADED";
			
	/**
	 * Broadcast when playlist not successfully loaded.
	 * EXTRA_STATUS includes status
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			
	/**
	 * Broadcast when playlist successfully expanded,
	 * expanded playlist saved to currentPlaylist,
	 * includes EXTRA_PLAYLIST_ID
     */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			
	/**
	 * Broadcast when playlist successfully saved
	 * if saved, EXTRA_FILENAME saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_SAVED";
			
	/**
	 * Broadcast when error occurs
	 */
	public static final String BROADCAST_ERROR = "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.ERROR";
		
	/** Playlist loader for loading and saving playlist files */
	private volatile PlaylistLoader playlistFile;
	
	/** Playlist expander for expanding from indexed playlist */
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast below has a manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist is shared across service instances and
     * outlives onDestroy for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag to indicate cancel requested */
	private volatile boolean cancelRequested;

	/**
	 * The name is passed to IntentService, which gives it to the worker thread.
	 */
	public Radio111182_PlaylistManager() {
		super("Radio111182_PlaylistManager");
	}
	
	/**
	 * Create intent for loading playlist
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the freshness check off, so a load started from this intent is
		// never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
	 * Load playlist from file
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A timestamp in the future (negative age) is also treated as stale. With the
					// default 86400000 ms (24 h), a file written 25 h ago has an age of 90000000
					// and is STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is returned only on this path; STALE, cancelled, failed and
						// exception paths all return null.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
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
	 * Get playlist status stored in shared preferences
	 * @return status, UNKNOWN if none stored
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				// The stored string must be one of the names that setStatus writes, because
				// valueOf throws for any other name.
				result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ constants, such as prefix + "action.LOAD". The
	 * EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist inputPlaylist) {		
		currentPlaylist = inputPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method for check if just expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method for check if loading or expanding
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Convenience method for check if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An in-progress save is never cancelled here. Loads and expansions are cancelled only while
	 * they are pending or running.
	 */
	@Override
	public void onDestroy() {
		// Cancel background work
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Save playlist to specified file
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && ((filename != null) && !("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Success
					setStatus(PlaylistStatus.SAVED);
					// Notify when playlist saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// An IOException also reaches this path, so every failed save ends as ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set playlist status
	 * Save to shared preference for later fetching
	 * @param inputStatus
	 */
	private void setStatus(PlaylistStatus inputStatus) {
		// The field feeds EXTRA_STATUS in broadcasts. The preference serves the static readers.
		status = inputStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, inputStatus.name());
				// commit writes synchronously, so getStatus called right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Notify of error
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS takes the current status, so callers must call setStatus before this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. ACTION_CANCEL has no branch
	 * here because onStartCommand handles it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default of 86400000 ms (one day) applies.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked again after loading because it may arrive from the
					// main thread while the load runs. cancelRequested is never reset, so it stays
					// set for the rest of this service instance.
					if (!cancelRequested && ((playlistFile == null) || !playlistFile.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Notify when playlist loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Notify when playlist not loaded!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The broadcast carries CANCELLED_LOADING in EXTRA_STATUS.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand current or loaded playlist
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion always works on the static currentPlaylist, never on the intent's
				// file.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null) {
					String currentPlaylistId = expandablePlaylist.id;
					// A missing id stays 0, and getStringArray throws for it, so all four array
					// ids are needed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. With no filename, the flag still
					// applies, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename))) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began skips it entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
						return;
					}
					else if (expandablePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(expandablePlaylist.id, expandablePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy playlist properties to the expander
								PlaylistExpander expander = playlistExpander;
								expander.descriptions = expandablePlaylist.descriptions;
								expander.titles = expandablePlaylist.titles;
								expander.files = expandablePlaylist.files;
								expander.trackTypes = expandablePlaylist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if a result was produced, and that result is
					// discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Notify when playlist expanded
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs only after currentPlaylist is replaced and the
							// EXPANDED broadcast is sent.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					// No playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			// Save currently loaded playlist
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the filename is read, so onDestroy leaves the loader alone
				// from this point.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
		// cancel takes effect while the worker is busy.
		if (intent != null) {
			String action = intent.getAction();
			// Cancel load
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					// Cancel load
					playlistFile.state = LoaderState.CANCELLED;
					
				}				
				if (playlistExpander != null) {
					// Cancel expansion
					playlistExpander.cancel();
				}		
				// Work already running sees its cancelled flags and ends with a CANCELLED_ status.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

}
