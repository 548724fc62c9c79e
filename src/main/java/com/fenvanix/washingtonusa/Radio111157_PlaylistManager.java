/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A loaded or
 * expanded Playlist is kept in a static field that other components read and replace through the
 * package-level getter and setter, and a save writes out that same field. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can tell
 * whether work is under way without holding the service. A cancel request is caught in
 * onStartCommand on the main thread, before it is queued, and flags the running loader or
 * expander. The queued work then checks those flags and broadcasts an error that carries the
 * status.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111157_PlaylistManager extends IntentService {
    private static final String PREF_PREFIX = "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.";
	private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111157.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREF_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREF_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREF_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREF_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String RESPONSE_PLAYLIST_LOADED = PREF_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String RESPONSE_PLAYLIST_NOT_LOADED = PREF_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String RESPONSE_PLAYLIST_EXPANDED = PREF_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String RESPONSE_PLAYLIST_SAVED = PREF_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String RESPONSE_ERROR = PREF_PREFIX + "broadcast.ERROR";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Holds the last value written by setStatus; broadcastError reads it, so callers set the
	 * status first. It is volatile because it is written on the worker thread and read in
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last: loadPlaylist creates one for reading and savePlaylist
	 * replaces it with one for writing, which is why onDestroy checks the status before cancelling
	 * it.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and never cleared in this instance, so any load or expand that
	 * this same instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is how results reach callers; the
	 * broadcasts carry only the filename and the id.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the status from preferences, so any component can ask without a running service; with
	 * nothing stored it returns UNKNOWN. The stored string is expected to be a PlaylistStatus
	 * name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status =
						PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREF_PREFIX;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the writer, so it is left to finish; a loader that is
		// still reading is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning()
					|| playlistLoader.isPending())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so readStatus
	 * in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a Playlist instance from the given filename.
	 * 
	 * @param filename
	 *          The name of the file from which to load the playlist.
	 * @param timePeriodOfValidityMillis
	 *          The time period in milliseconds after which a previously saved file is
	 *          deemed stale.
	 * 
	 * @return The loaded instance of Playlist, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long timePeriodOfValidityMillis) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A loader that was cancelled but did not fail takes neither branch: the status
				// stays LOADING, null is returned, and onHandleIntent then reports the cancel.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastModified = playlistLoader.timestamp;
					long age = now - lastModified;

					// A max age of 0 or less turns this check off. Example: with a limit of
					// 86,400,000 ms and a file stamped two days earlier, age is 172,800,000, which
					// is over the limit, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age and is stale too.
					if (timePeriodOfValidityMillis > 0 && (age < 0 || age > timePeriodOfValidityMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// If open() was cancelled or failed without throwing, this is skipped. Null is
					// then returned, with ERROR_LOADING on a failure.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed()) {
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
	 * Saves the given Playlist instance to the file with the given name
	 * 
	 * @param playlist
	 *          The Playlist instance to save
	 * @param filename
	 *          The filename to save the Playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING lines
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(RESPONSE_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// Returning here keeps the error lines from running after a successful save.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name with the error, so callers call setStatus first; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(RESPONSE_ERROR);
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

	/**
	 * This service has the following functionality:
	 * <ul>
	 * <li>Instantiates a Playlist on a background thread from a Playlist binary file using
	 * {@link Playlist.PlaylistLoader}, and stores it in a shared place.
	 * <li>Saves the shared Playlist to a binary file
	 * <li>Expands a Playlist
	 * </ul>
	 * 
	 * @param intent
	 *          The Intent containing the required parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// A missing max age falls back to one day; createLoadIntent instead sends 0, which
			// turns the staleness check off.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel is detected three ways: the flag set by onStartCommand, a cancelled
					// loader, or a cancelled expander left in this instance.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent playlistLoadedIntent = null;
							if (playlist != null) {
								playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(RESPONSE_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared field is set before sending, so receivers can fetch
								// the playlist with getSharedPlaylist.
								sharedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							// Unable to load playlist from binary file
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(RESPONSE_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands whatever playlist is currently shared, so a load or an earlier expand
				// must already have stored one.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist expandedPlaylist = null;
					// Callers must supply all four array ids; the 0 defaults are passed unchanged
					// to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean persistExpandedPlaylist = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if saving is then requested, savePlaylist
					// rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						persistExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Playback position and modes are copied, so the expanded playlist
								// resumes where the old one was.
								playlistExpander.currentIndex = playlist.currentIndex;
								playlistExpander.currentIndex = playlist.currentIndex;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;

								expandedPlaylist =
										playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						expandedPlaylist = null;
					}

					// An expander that was cancelled during expand leads to CANCELLED_EXPANDING,
					// even if a playlist was built.
					if (playlistExpander == null
							|| !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							Intent playlistExpandedIntent = null;
							if (expandedPlaylist != null) {
								playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(RESPONSE_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so getSharedPlaylist gives
								// receivers the expanded playlist.
								sharedPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}

							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING, and it sends its own broadcast.
							if (persistExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null shared playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Creates an Intent that makes this service load a binary file containing an instance of
	 * Playlist. If the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means a file of any age is loaded and the result is never STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111157_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * This constructor is required, and calls the super IntentService(String) constructor with the
	 * name for a worker thread.
	 */
	public Radio111157_PlaylistManager() {
		super("Radio111157_PlaylistManager");
	}
}
