/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager. Each request records
 * its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isBusySaving helpers can read it from any context. A load
 * keeps its result in the static loadedPlaylist. An expand reads that playlist, combines it with
 * string-array resources, replaces it and can then save it, and a save writes it to a file. Cancel
 * intents are handled in onStartCommand, which sets flags that the running loader, the expander
 * and onHandleIntent check.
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

public class Radio111173_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service. A successful load or expand replaces it, and expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent in onStartCommand and never cleared for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the current load or save, so that a cancel or onDestroy on the main
	 * thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio111173_PlaylistManager() {
		super("Radio111173_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file that loads is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111173_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. If the loader reports cancelled, the
	 * status is left as the caller set it; if it failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String selectedPlaylistFile, long maxAge) {
		Playlist playlist = null;
		// start by creating a new PlaylistLoader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			// The time is taken before the load, so the age is measured from when the load
			// started.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, selectedPlaylistFile);
			boolean loadFailed = playlistLoader.isCancelled() || playlistLoader.hasFailed();
			if (!loadFailed) {
				// With the default maxAge of 86400000, a file stamped 25 hours earlier gives
				// 90000000 and is STALE, and a timestamp in the future gives a negative age and is
				// also STALE. A maxAge of 0 or less skips the test.
				long ageMillis = currentTime - playlistLoader.timestamp;
				if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent checks the cancel flags, so it
					// gets the playlist even when the load is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException fne) {
			// FileNotFoundException is an IOException, so this catch must come first to report
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet. Stored values come from setStatus as
		// enum names, which valueOf turns back into the enum.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (pm != null) {
			if (pm.contains("STATUS"))
				status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Gets the prefix for this service's actions.
	 * 
	 * @return This service's action prefix
	 */
	public static String getActionPrefix() {
		// Every ACTION_ constant below starts with this prefix, followed by "action." for requests
		// or "broadcast." for replies. The EXTRA_ keys do not use it.
		return "com.fenvanix.washingtonusa.Radio111173" + ".PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio111173_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param selectedPlaylistFile
	 *            The name of the file to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String selectedPlaylistFile) {
		// A null playlist or a null or empty file name ends the save at once with ERROR_SAVING and
		// an error broadcast.
		if (playlist == null || selectedPlaylistFile == null
				|| "".equals(selectedPlaylistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(selectedPlaylistFile, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The new loader replaces the field. onDestroy skips cancelling it because the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, selectedPlaylistFile);
			setStatus(PlaylistStatus.SAVED);
			// now broadcast something to let listeners know that the
			// playlist has been saved
			Intent bsintent = new Intent();
			bsintent.setAction(ACTION_SAVED);
			bsintent.addCategory(Intent.CATEGORY_DEFAULT);
			bsintent.putExtra(EXTRA_FILENAME, selectedPlaylistFile);
			broadcastManager.sendBroadcast(
					bsintent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(selectedPlaylistFile, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status is stored before any broadcast that follows
		// and before another component calls getStatus.
		SharedPreferences pm = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus first. playlistId, if given, goes
	 * out as the playlist id.
	 */
	private void broadcastError(String selectedPlaylistFile, String playlistId) {
		// now broadcast something to let listeners know that an operation
		// has failed or been cancelled
		Intent bsintent = new Intent();
		bsintent.setAction(ACTION_ERROR);
		bsintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so its value is whatever the last setStatus call left.
		bsintent.putExtra(EXTRA_STATUS, status.name());
		if (selectedPlaylistFile != null) {
			bsintent.putExtra(EXTRA_FILENAME, selectedPlaylistFile);
		}
		if (playlistId != null)
			bsintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bsintent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading. isBusySaving counts it too, because an expand may end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every send in this class finds the manager
		// set.
		broadcastManager = LocalBroadcastManager.
				getInstance(this);
	}

	/**
	 * Destroys the playlist manager.
	 */
	@Override public void onDestroy() {
		// A save in progress is left to finish. A load or expansion that is running or pending is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so other components see the
				// service as busy straight away.
				setStatus(PlaylistStatus.LOADING);
				final String selectedPlaylistFile = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default max age of one day applies. Intents from
				// createLoadIntent send 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (selectedPlaylistFile == null
						|| "".equals(selectedPlaylistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(selectedPlaylistFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(selectedPlaylistFile, maxAge);
				// The result is used only if no cancel has arrived: the service flag, the loader's
				// state, and the expander left by an earlier expand in this instance all have to
				// be clear.
				if (!cancelled && (playlistLoader == null
						|| !playlistLoader.isCancelled())
						&& (playlistExpander == null
						|| !playlistExpander.isCancelled())) {
					if (playlist != null) {
						// now broadcast something to let listeners know that the playlist has been
						// loaded
						if (playlist != null) {
    						Intent bsintent = new Intent();
    						bsintent.setAction(ACTION_PLAYLIST_LOADED);
    						bsintent.addCategory(Intent.CATEGORY_DEFAULT);
    						// loadedPlaylist is replaced before the broadcast, so receivers
    						// calling getLoadedPlaylist see the new playlist.
    						loadedPlaylist = playlist;
    						bsintent.putExtra(EXTRA_FILENAME, selectedPlaylistFile);
    						bsintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(
    								bsintent);
						}
					} else {
						Intent bsintent = new Intent();
						bsintent.setAction(ACTION_NOT_LOADED);
						bsintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bsintent.putExtra(EXTRA_STATUS, status.name());
						bsintent.putExtra(EXTRA_FILENAME, selectedPlaylistFile);
						broadcastManager.sendBroadcast(bsintent);
					}
				} else {
					// Cancellation overrides whatever status loadPlaylist left, including FRESH.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(selectedPlaylistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = Radio111173_PlaylistManager.loadedPlaylist;
				Playlist playlist = sourcePlaylist;
				if (playlist != null) {
					// The id is kept aside because the playlist variable is replaced by the
					// expanded result or by null.
					String playlistId = playlist.id;
					// A missing id extra becomes 0, which is then passed to getStringArray, so
					// callers supply all four resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String selectedPlaylistFile = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test when the save flag is set, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean resave = !"".equals(selectedPlaylistFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] types = resources
											.getStringArray(typesResId);
									// The expander starts from the current playlist's lists.
									// expand then receives the four resource arrays, and build
									// produces the playlist that replaces it.
									playlistExpander.files = playlist.files;
									playlistExpander.titles = playlist.titles;
									playlistExpander.descriptions = playlist.descriptions;
									playlistExpander.trackTypes = playlist.trackTypes;
									playlist = playlistExpander.expand(files, titles, descriptions, types).build();
								} else
									playlist = null;
							} else
								playlist = null;
						}
					}
					// This is checked after expand returns, so a cancel that arrives mid-expansion
					// is reported even if build produced a playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast and
							// before the optional save.
							AudioService.onPlaylistExpanded(playlist);
							// now broadcast something to let listeners know
							// that the playlist has
							// been expanded
							if (playlist != null) {
								Intent bsintent = new Intent();
								bsintent.setAction(ACTION_EXPANDED);
								bsintent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								bsintent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(
										bsintent);
							}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then to SAVED or ERROR_SAVING.
							if (resave)
								savePlaylist(playlist, selectedPlaylistFile);
						} else {
							// an error occurred adding the expanded items to
							// the main playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Nothing has been loaded yet, so there is no playlist id to send.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no load has succeeded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = Radio111173_PlaylistManager.loadedPlaylist;
				String selectedPlaylistFile = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, selectedPlaylistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags,
							   int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would queue it behind the running request. stopSelf leads to onDestroy.
		// The intent is still handed to super, so it is also queued, and onHandleIntent ignores
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_ERROR = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_EXPANDED = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager";
	/**
	 * One day: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}
