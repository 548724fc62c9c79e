/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in the volatile field and also in SharedPreferences under "STATUS", so the static
 * getStatus and is… helpers can read progress with only a context. The static currentPlaylist is
 * set by a successful LOAD or EXPAND, or by setCurrentPlaylist, and it is the base that EXPAND and
 * SAVE work on. A CANCEL intent is handled in onStartCommand on the main thread: it sets cancelled
 * and marks the running loader or expander, and the worker checks for this after loading or
 * expanding.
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
 * Loads, expands (builds a larger playlist from the current one and resource
 * arrays) and saves a {@link Playlist} object in the background.
 * <P>
 * Display of metadata (for streams and for the Playlist itself) is not
 * performed by this class; results are sent as local broadcasts.
 */
public class Radio111156_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, before any intent is handled. Every result is sent through it, so
	 * broadcasts stay within the app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it to false, so after a cancel every later LOAD in this instance ends as
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A new loader is created for each load and each save. It is kept in a field so that
	 * onStartCommand and onDestroy can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created only by EXPAND and cancellable from the main thread in the same way as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The status of this manager's current operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The SharedPreferences file that holds the persisted status; getPrefix exposes it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager";

	public Radio111156_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio111156_PlaylistManager");
	}

	/*
	 * ACTIONS HANDLED BY THIS SERVICE
	 */
	public static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.action.SAVE";
	/**
	 * Intercepted in onStartCommand; onHandleIntent ignores it.
	 */
	private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.action.CANCEL";

	/*
	 * STATIC INTENT PARAMETERS FOR LOAD, SAVE, EXPAND
	 */
	private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	/**
	 * A long value. Zero or less disables the age check; if the extra is absent, onHandleIntent
	 * uses a one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource IDs of string arrays used by EXPAND; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * PUBLIC STATIC ACTIONS FOR LOCAL BROADCASTS
	 */
	public static final String BR_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BR_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BR_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BR_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BR_ERROR = "com.fenvanix.washingtonusa.Radio111156.PlaylistManager.broadcast.ERROR";

	/**
	 * Holds status.name(), so receivers can turn it back into an enum with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Create Intent for loading a playlist without an age limit.
	 * 
	 * @param context
	 *            Context needed for Intent creator.
	 * @param pageUrl
	 *            Name of the playlist file to load.
	 * @return Intent for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String pageUrl) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio111156_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, pageUrl);
		// 0L turns the age check in loadPlaylist off, because that check only applies when maxAge
		// > 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads (deserializes stream and metadata from file) a {@link Playlist}
	 * object.
	 * 
	 * @param filename
	 * @param maxAge
	 *            maximum age in milliseconds; 0 or less means no limit
	 * @return the Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load() runs, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure sets ERROR_LOADING; a cancel returns null without changing the status.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}

				// Example: maxAge 86400000 and a file stamped 172800000 ms before now gives an age
				// greater than maxAge, so the status becomes STALE and null is returned.
				long age = now - loader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return p;
					/*
					 * Note: a negative age means the system clock is earlier
					 * than the "last modified" time stored with the file.
					 */
				}

				// Reached only for a fresh file. AudioService is told about the playlist before
				// onHandleIntent stores it and broadcasts LOADED.
				p = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Get status of current playlist operation.
	 * 
	 * @param context
	 * @return PlaylistStatus Enum value of status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than the instance field, so callers with no service
		// instance get the latest status, or UNKNOWN if none has been written.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/*
	 * SETTERS
	 */

	static void setCurrentPlaylist(Playlist p) {
		// Lets other code supply the base for EXPAND and SAVE without a LOAD.
		currentPlaylist = p;
	}

	/*
	 * UTIL
	 */

	private void savePlaylist(Playlist memberPlaylist, String filename) {
		// Invalid input is reported as ERROR_SAVING. broadcastError leaves out the filename extra
		// when it is null.
		if (memberPlaylist == null || filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader alone, so the write is not cut off.
		loader = new Playlist.PlaylistLoader(memberPlaylist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			// The error path returns before the SAVED broadcast, so each save yields either
			// BR_ERROR or BR_PLAYLIST_SAVED, never both.
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Broadcast messages about successful save:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then the preference is committed synchronously, so getStatus
		// sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		if (settings == null) {
			return;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		if (editor!= null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status is current, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * GETTERS
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the persisted status through getStatus, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * LIFECYCLE METHODS
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expander operation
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

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first, so isLoadingOrExpanding is true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age: one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylist(filename, maxAge);

			// The cancel check comes before the null check. A cancelled load returns null with the
			// status still LOADING, and this reports it as CANCELLED_LOADING through BR_ERROR
			// rather than as NOT_LOADED.
			if (cancelled || 
				(loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (p == null) {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BR_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			// Broadcast message about successful load:
			if (p != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BR_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast, so receivers that call getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = p;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist p = null;
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a concurrent setCurrentPlaylist cannot change the base during
			// expansion.
			final Playlist original = currentPlaylist;
			
			if (original != null) {
				String originalPlaylistId = original.id;
				// Each of these IDs must name a string-array resource. Otherwise getStringArray
				// throws Resources.NotFoundException, which nothing here catches.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is true, savePlaylist then rejects
				// the null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
				 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					if (original == null) {
						p = null;
					} else {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							
							if(expander != null) {
								String[] filesStrings = res.getStringArray(filesResId);
								String[] titlesStrings = res.getStringArray(titlesResId);
								String[] descriptionsStrings = res.getStringArray(descriptionsResId);
								String[] trackTypesStrings = res.getStringArray(trackTypesResId);
								
								//Add the current playlists data into the expander:
								expander.files = original.files;
								expander.titles = original.titles;
								expander.descriptions = original.descriptions;
								expander.trackTypes = original.trackTypes;
								
								// The expander starts from the original's files, titles,
								// descriptions and track types, adds the four resource arrays, and
								// build() gives a new playlist carrying the original id and name.
								p = expander.expand(filesStrings, titlesStrings,
										descriptionsStrings, trackTypesStrings).build();
							}
						}
					}
				}
				
				// Check for cancel:
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(p);

					// Broadcast message about successful expansion:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BR_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							p.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs after the EXPANDED broadcast, so the persisted status then
					// moves on to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else {
				// There is no current playlist to expand, so the error broadcast carries neither a
				// filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// that is already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// When the service is destroyed, onDestroy cancels any loader or expander still
			// running, except a loader in the middle of a save.
			stopSelf();
		}

		// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
