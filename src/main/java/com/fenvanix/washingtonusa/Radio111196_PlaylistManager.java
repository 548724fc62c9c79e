/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to the
 * volatile status field and to the "STATUS" key of a private SharedPreferences file, so the static
 * readStatus helpers can check progress from any ContextWrapper. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so a load or
 * setCurrentPlaylist must come first for those to do any work. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging the service and the active loader or expander
 * while a queued request may still be running.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio111196_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = 
			"com.fenvanix.washingtonusa.Radio111196." +
			"PlaylistManager.action.LOAD";

	static final String ACTION_SAVE = 
			"com.fenvanix.washingtonusa.Radio111196." +
			"PlaylistManager.action.SAVE";

	static final String ACTION_EXPAND = 
			"com.fenvanix.washingtonusa.Radio111196." +
			"PlaylistManager.action.EXPAND";

	static final String ACTION_CANCEL = 
			"com.fenvanix.washingtonusa.Radio111196." +
			"PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = 
			"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID = 
			"com.fenvanix.washingtonusa." +
			"PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_SAVED = 
			"com.fenvanix.washingtonusa." +
			"Radio111196.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_LOADED = 
			"com.fenvanix.washingtonusa." +
			"Radio111196.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.fenvanix.washingtonusa." +
			"Radio111196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.fenvanix.washingtonusa." +
			"Radio111196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR = 
			"com.fenvanix.washingtonusa." +
			"Radio111196.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist; it is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist, so a failed load keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread and reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set to true only by a CANCEL intent and never cleared in this class, so every later request
	 * handled by this service instance also sees it.
	 */
	private volatile boolean cancelled;

	public Radio111196_PlaylistManager() {
		super("Radio111196_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only applies when the age
	 * limit is above zero; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent i = new Intent(
				ACTION_LOAD, null,
				context, 
				Radio111196_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the loader finishes or fails during prepare, or when the file is stale,
	 * missing or unreadable. All but the first change the status; the first leaves it at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) return playlist; 
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// This is the file's age when loading began, and a negative age also counts as
				// stale. Example: with a max age of 86400000 and timestamp 90000000 ms before,
				// loadTime is 90000000, so the file is STALE.
				long loadTime = before - loader.timestamp;
				if ((maxAgeMilliseconds > 0) 
					&& ((loadTime < 0) 
					|| (loadTime > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist); 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes; with no stored key the result is
	 * UNKNOWN, and since setStatus only stores enum names, valueOf turns them back into the same
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefsPlaylistManager = 
				contextWrapper.getSharedPreferences(
					"com.fenvanix.washingtonusa.Radio111196.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefsPlaylistManager != null) {
			if (prefsPlaylistManager.contains(
				"STATUS")) {
				status = PlaylistStatus.valueOf(
					prefsPlaylistManager.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPreferencesName() {
		return "com.fenvanix.washingtonusa.Radio111196.PlaylistManager.";
	}

	static void setCurrentPlaylist(
			Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast, as does an IOException; success returns early so that error tail is
	 * not reached.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) 
			&& (filename != null)
			&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored by the time this returns and a
	 * readStatus call made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefsPlaylistManager = 
				getSharedPreferences(
					"com.fenvanix.washingtonusa.Radio111196.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefsPlaylistManager != null) {
			SharedPreferences.Editor edit = prefsPlaylistManager.edit();
			if (edit != null) {
				edit.putString(
					"STATUS", 
					status.name());
				edit.commit();
			}
		}		
	}

	/**
	 * Sends the current status name, so setStatus must be called first for receivers to learn
	 * which failure or cancel happened.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the service and report the last stored value even after it stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every result
		// broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any operations in progress
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the save loader, so only a load in progress is
			// marked CANCELLED; the expander is cancelled in either case.
			if ((loader != null)
				&& (loader.isRunning()
					|| loader.isPending())) {
				loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
			&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save playlist actions and
	 * broadcasts the results to registered receivers.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A missing or empty filename never reaches the loader and is reported as
				// ERROR_LOADING through the error broadcast instead of the not-loaded one.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
						filename, maxAgeMilliseconds);
					// A cancelled loader, or an expander already cancelled, is treated
					// like an explicit cancel, and no playlist is published.
					if (cancelled
						|| (loader != null) 
							&& loader.isCancelled()
						|| ((expander != null) && 
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
			        }
					if (playlist != null) {
						// if we got a playlist, notify any
						// registered receivers.
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is published only after the cancel check above, so
							// a cancelled load never replaces the current playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
			    		}
					} else	{
						// notify any registered receivers
						// that no playlist was loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the file was stale, missing or
						// unreadable.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				// Expanding works on the playlist from an earlier load; without one it fails at
				// once with ERROR_EXPANDING and no filename or id in the broadcast.
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				// A missing resource id extra leaves 0 here, and Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find.
				int resFiles = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				int resTitles = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				int resDescriptions = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypes = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than ""; a null filename passes
				// this test, and savePlaylist then ends with ERROR_SAVING.
				boolean saveExpandedPlaylist = (!"".equals(filename)
					&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					// the service was cancelled before
					// expanding could start
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					expandedPlaylist = null;
					return;
				} else if (unexpandedPlaylist == null) {
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id,
							unexpandedPlaylist.name);
						if (expander != null) {
				        	String[] files = resources.getStringArray(resFiles);
				        	String[] titles = resources.getStringArray(resTitles);
				        	String[] descriptions = resources.getStringArray(resDescriptions);
				        	String[] trackTypes = resources.getStringArray(resTrackTypes);
							// expand the playlist
				        	expander.folder = unexpandedPlaylist.folder;
				        	expander.source = unexpandedPlaylist.source;
				        	expander.descriptions = unexpandedPlaylist.descriptions;
				        	expander.trackTypes = unexpandedPlaylist.trackTypes;
							expandedPlaylist = expander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns because a CANCEL can arrive on the main thread
				// during expansion; the expanded result is then dropped and currentPlaylist stays
				// the unexpanded one.
				if ((expander != null)
					&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(
						expandedPlaylist); 
					if (expandedPlaylist != null) {
						// notify any registered receivers.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist here means a later SAVE request writes the
						// expanded version, not the one that was loaded.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
			    	}
					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// if we couldn't expand the currently
					// loaded unexpanded playlist, notify
					// any registered receivers.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still being handled; the CANCEL intent is still passed to
	 * super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent checks this flag after a load finishes and before an expansion
				// starts.
				cancelled = true;
				if (loader != null) 
					loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
