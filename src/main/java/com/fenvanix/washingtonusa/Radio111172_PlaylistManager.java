/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one action intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so other components can query it through the static
 * readStatus and isLoading/isExpanding/isSaving helpers. A load stores its result in the static
 * currentPlaylist, and expand and save act on whatever that field holds, so a load or
 * setCurrentPlaylist must come first. Cancel is handled in onStartCommand on the main thread,
 * which sets flags on the running loader or expander instead of waiting behind queued work.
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

public class Radio111172_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio111172_PlaylistManager() {
		super("Radio111172_PlaylistManager");
	}
	
	/**
	 * The last status is persisted here so that it outlives this service instance and can be read
	 * without binding to the service.
	 */
	static final String SHARED_PREFERENCES_FILE = "com.fenvanix.washingtonusa.Radio111172.PlaylistManager";
	
	/**
	 * Holds the enum name written by setStatus, which readStatus parses back with valueOf.
	 */
	static final String SHARED_PREFERENCES_PROPERTY_STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111172.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These broadcasts go through LocalBroadcastManager, so receivers must register with it rather
	 * than with the system.
	 */
	static final String INTENT_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String INTENT_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String INTENT_BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The max age works as follows: zero or a negative value turns the staleness check off, and an
	 * intent without this extra gets one day in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Ignored when the filename extra is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
		
	// Current loader and expander, if any
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Both this and loader are volatile because onHandleIntent writes them on the worker thread
	 * while onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Flag for cancelling work currently in progress
	private volatile boolean cancelled;
	
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The latest Playlist, whether or not it was expanded.  
	// Requests to save a playlist will always save the latest playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so every instance of this service and any other caller in the process share the same
	 * playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio111172_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Counts EXPANDING as loading. It reads the persisted status, so it reports the last status
	 * written even after the service instance has ended.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
		if (settings != null && settings.contains(SHARED_PREFERENCES_PROPERTY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFERENCES_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted however old it is;
	 * without this extra the default would be one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio111172_PlaylistManager.ACTION_LOAD,
				null, context,
				com.fenvanix.washingtonusa.Radio111172_PlaylistManager.class);
		
		intent.putExtra(Radio111172_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio111172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, or when the file is stale, missing or
	 * unreadable. Stale, missing and unreadable files set their own status, and so does a failure
	 * (ERROR_LOADING). A cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Nothing to read if the load was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example with maxAgeMsecs 86400000: a timestamp 1800000 ms before now gives an
				// age of 1800000, so the file is fresh; 90000000 ms before now is stale, and a
				// timestamp later than now (negative age) is also stale.
				long age = now - loader.timestamp;
				// if maxAgeMsecs > 0, check whether the file is stale (too old)
				if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only for a fresh playlist, never for a stale or failed
				// load.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. The save replaces the loader field, so a cancel arriving now targets this
	 * save loader, while onDestroy leaves it alone during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);  
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);				
				return;
			} catch (IOException ioE) {
				ioE.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. It is ready before any intent is handled
		// because onCreate runs before onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a running loader, unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop track/playlist expansion immediately.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// IntentService calls this for each queued intent in turn, on its worker thread.
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so isLoading is true for the
				// whole attempt.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMsecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMsecs);
					// Work counts as cancelled if the service flag is set, the loader was
					// cancelled, or the expander from an earlier expand is cancelled. The flag is
					// only ever set to true, so every later intent handled by this instance takes
					// the cancelled branch.
					if (!this.cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent = new Intent();
								intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);  
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Record this as the current playlist
								setCurrentPlaylist(playlist);
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						} else {
							Intent intent = new Intent();
							intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);  
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						// Cancellation overrides whatever status loadPlaylist set, so the error
						// broadcast carries CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without attempting
					// a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the playlist that is current when this intent is handled.
				// With no current playlist it reports ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows overwrite, and savePlaylist then reports
					// ERROR_SAVING.
					boolean overwrite = ("".equals(filename) ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and name, and
								// is then given its trackTypes, files, source and titles. expand()
								// merges in the four resource arrays, and build() yields the new
								// playlist.
								this.expander = 
									new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.trackTypes = playlistToExpand.trackTypes;
									this.expander.files = playlistToExpand.files;
									this.expander.source = playlistToExpand.source;
									this.expander.titles = playlistToExpand.titles;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This check runs after expand() because a cancel from the main thread can
					// arrive while it runs; a cancelled result is thrown away even if one was
					// built.
					if (this.expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist becomes current, so a later SAVE writes it
							// rather than the unexpanded one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent intent = new Intent();
								intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);  
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}
							// The save runs inside the same intent, so the status goes from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING, after the EXPANDED
							// broadcast has already gone out.
							if (overwrite) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				// Saves whatever currentPlaylist holds when this intent is reached, which may
				// differ from when the intent was sent.
				savePlaylist(playlistToSave, workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() handles setting this.cancelled flag
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which lets a cancel interrupt
		// the work in progress. The intent is still passed to super, so it is queued and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Stop a loader that is currently in progress.
			if (loader != null) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Stop track/playlist expansion immediately.
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy once the service stops.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_PROPERTY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcasts the current status as an error, with the filename and
	// playlistId when they are given.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_ERROR);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
