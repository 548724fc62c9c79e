/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Progress is kept in the status field and copied
 * to SharedPreferences, so other components can query it through readStatus and the isX helpers
 * without a service instance. CANCEL intents are caught in onStartCommand, which flags the running
 * loader or expander; onHandleIntent checks those flags once the work returns. A successful load
 * or expand is stored in the static currentPlaylist, which EXPAND then uses as its base and SAVE
 * writes out, so both need an earlier load or setCurrentPlaylist.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111166_PlaylistManager extends IntentService {

	private static final String PREFS_KEY_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Latest status set through setStatus; broadcastError and the not-loaded broadcast copy its
	 * name, so setStatus must run before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running loader or expander so that onStartCommand and onDestroy, on other threads,
	 * can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio111166_PlaylistManager() {
		super("Radio111166_PlaylistManager");
	}

	public static String getPrefsPrefix() {
		return "com.fenvanix.washingtonusa.Radio111166.PlaylistManager.";
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.LOAD", null,
				context, Radio111166_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result is sent through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, not queued behind the running work in onHandleIntent
		if ((intent != null) && "com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// super.onStartCommand still queues this CANCEL intent, and onHandleIntent then
			// ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// The one-day default (86400000 ms) applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist;
				// With a null filename the error broadcast carries no FILENAME extra, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after loading returns, so a cancelled request
				// reports CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING; the STATUS
					// extra tells receivers which one.
					if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String currentPlaylistId;
				Playlist playlist;
				Playlist basePlaylist;
				int filesResId;
				int titlesResId;
				int descsResId;
				int typesResId;
				String filename;
				boolean saveAfterExpanding;
				Resources resources;
				String[] files;
				String[] titles;
				String[] descs;
				String[] typesStrArray;
				// Copied into a local, so a setCurrentPlaylist call during expansion does not
				// change the base.
				basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					currentPlaylistId = basePlaylist.id;
					playlist = null;
					filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descs = resources.getStringArray(descsResId);
								typesStrArray = resources.getStringArray(typesResId);
								// The expanded playlist keeps the base playlist's files,
								// titles, descriptions and track types.
								playlistExpander.files = basePlaylist.files;
								playlistExpander.titles = basePlaylist.titles;
								playlistExpander.descriptions = basePlaylist.descriptions;
								playlistExpander.trackTypes = basePlaylist.trackTypes;
								// expand receives the four resource arrays on top of the copied
								// base lists, and build returns the new playlist.
								playlist = playlistExpander.expand(files, titles, descs, typesStrArray).build();
							}
						}
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base, so a later SAVE writes the
							// expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Reached when no playlist has been loaded or set yet, so the error has no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
				return;
			}

			// The cancel itself already ran in onStartCommand.
			if ("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
		return;
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the saved timestamp
	 * is within maxAgeMillis. If the loader is cancelled without failing, no status is set here
	 * and it stays LOADING until onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the start of the load. For example, a timestamp 3600000 ms
				// older than this gives ageMillis 3600000, which is within the 86400000 default. A
				// timestamp later than this gives a negative age, which is STALE unless
				// maxAgeMillis is 0 or less.
				long millisBeforeLoad = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = millisBeforeLoad - playlistLoader.timestamp;
					// A non-positive max age accepts the saved playlist whatever its age
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first or the
				// compiler rejects the later catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy skips cancelling it while status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after save throws an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.washingtonusa.Radio111166.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf accepts only enum names, which
	 * setStatus is the one writer of.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.washingtonusa.Radio111166.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastError(String attemptedFilename, String expandingPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111166.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (attemptedFilename != null) {
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", attemptedFilename);
		}
		if (expandingPlaylistId != null) {
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A loader still running is cancelled unless it is saving, so that a save in progress is
		// left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components install the base playlist that EXPAND and SAVE use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they can report on work done by a service
	 * instance that has already stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
