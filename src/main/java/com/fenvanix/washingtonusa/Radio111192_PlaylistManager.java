/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome as a local
 * broadcast. A successful load or expand is stored in a static field shared across service
 * instances, and EXPAND and SAVE act on whatever playlist that field holds. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * query methods read back from any context. CANCEL is caught in onStartCommand, which sets a flag
 * and marks the live loader or expander cancelled; onHandleIntent checks these once its current
 * step returns.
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

public class Radio111192_PlaylistManager extends IntentService {

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Radio111192_PlaylistManager() {
		super("Radio111192_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * The next three fields are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the value saved in preferences; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE in the same process.
	 */
	private static Playlist currentPlaylist = null;

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.LOAD", null, context,
				Radio111192_PlaylistManager.class);
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, since that check needs
		// maxAgeMs > 0; without this extra, onHandleIntent falls back to 86400000 ms, one day.
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
	 * Every case also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// Stored in the field before loading so that CANCEL or onDestroy can mark this loader
		// cancelled while load runs.
		loadTask = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (loadTask != null) {
			try {
				// Taken before load so the age is measured from when the request began, not when
				// reading ended.
				long startLoadTime = System.currentTimeMillis();
				loadTask.load(this, filename);

				// onHandleIntent may still turn this ERROR_LOADING into CANCELLED_LOADING once it
				// sees the cancel flags.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				long finishSaveTimestamp = loadTask.timestamp;
				// Example: load starts at 10000, saved timestamp 4000, age 6000; with maxAgeMs
				// 5000 the result is STALE, and with 0 it is used.
				long ageMs = startLoadTime - finishSaveTimestamp;

				// a saved playlist older than maxAgeMs (or from the future) is not used
				if ((maxAgeMs > 0l) && ((ageMs < 0l) || (ageMs > maxAgeMs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// AudioService is told before onHandleIntent stores the playlist and sends
					// PLAYLIST_LOADED.
					result = loadTask.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast this service sends goes through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public void onDestroy() {
		// A save also uses loadTask, so while status is SAVING the loader is left uncancelled and
		// the write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isRunning() || loadTask.isPending()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day counts as stale.
				long maxAgeMs = intent.getLongExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty name never reaches the loader; the error broadcast then has no
				// FILENAME extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation outranks the load's own result, e.g. an ERROR_LOADING set by a
					// cancelled loader is replaced by CANCELLED_LOADING.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers that call getCurrentPlaylist on
							// the broadcast see the new playlist.
							setCurrentPlaylist(playlist);
							i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getCurrentPlaylist();
				String currentPlaylistId = null;
				Playlist result = null;

				if (basePlaylist != null) {
					currentPlaylistId = basePlaylist.id;
					// Each id defaults to 0, which is never a valid resource id, so callers must
					// supply all four or getStringArray throws.
					int filesArrayId = intent.getIntExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent
							.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only a non-empty name allows a save; a null name still passes here and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {

						saveAfterExpanding = intent.getBooleanExtra(
								"com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					// Checked before any resources are read, so a cancel sent before this request
					// started skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesArrayId);
								String[] titles = r.getStringArray(titlesArrayId);
								String[] descriptions = r.getStringArray(descriptionsArrayId);
								String[] trackTypes = r.getStringArray(trackTypesArrayId);

								// The base playlist's four lists go to the expander first; expand
								// gets the resource arrays and build returns the new Playlist.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.descriptions = basePlaylist.descriptions;
								currentExpander.titles = basePlaylist.titles;
								currentExpander.files = basePlaylist.files;
								currentExpander.trackTypes = basePlaylist.trackTypes;
								result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces the stored
						// current playlist.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent i = new Intent();
							i.setAction("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs on this same worker thread, so status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING before the next intent starts.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing, already handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if ((currentPlaylist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces loadTask with a loader wrapping this playlist, which is why onDestroy
			// treats loadTask differently while SAVING.
			loadTask = new Playlist.PlaylistLoader(currentPlaylist);

			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// The preferences file name is the action prefix minus its trailing dot.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}

		return PlaylistStatus.UNKNOWN;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Carries the current status name; FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.fenvanix.washingtonusa.Radio111192.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The trailing dot is part of the prefix; setStatus and getStatus strip it off for the
	 * preferences name.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.washingtonusa.Radio111192.PlaylistManager.";
	}

}
