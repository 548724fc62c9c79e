/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can read progress from any ContextWrapper. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests work
 * on, so an expand needs an earlier successful load or a setCurrentPlaylist call. A CANCEL intent
 * is acted on in onStartCommand on the main thread, by flagging the running loader or expander.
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

public class Radio111174_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.fenvanix.washingtonusa.Radio111174.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE + ".";
	private static final String PREFS_PLAYLIST_MANAGER2 = "com.fenvanix.washingtonusa.Radio111174.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields, not locals, so onDestroy and a CANCEL in onStartCommand can reach the job
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio111174_PlaylistManager() {
		super("Radio111174_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so a load started here is never
	 * reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.LOAD", null, context,
				Radio111174_PlaylistManager.class);
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Loads through a fresh PlaylistLoader and returns the playlist only when it is FRESH,
	 * otherwise null. Age is the current time, taken before the load, minus loader.timestamp. With
	 * the 24-hour default of 86400000 ms, a file stamped 90000000 ms ago is STALE; a timestamp in
	 * the future gives a negative age, which is also STALE unless maxAge is 0 or less. If the
	 * loader was cancelled without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		long age;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = now - loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

			}

			catch (FileNotFoundException exception) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise returns the name that
	 * setStatus last committed.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER2, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. On success, the return skips that tail; an IOException falls
	 * through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER2, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling this, as
	 * each one here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus myStatus = readStatus(wrapper);
		return myStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus myStatus = readStatus(wrapper);
		return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, because an expand can end in a save; isLoading counts it the
	 * same way.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus myStatus = readStatus(wrapper);
		return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING; a loader that is still
		// loading is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				long max_age = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, max_age);

					// A CANCEL can arrive during the load, so any of the three cancel signals
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from the last load or expand; with none, the request ends
				// as ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String expandFrom = null;
				String filename = null;
				boolean shouldSave = false;

				if (playlist != null) {
					expandFrom = playlist.id;
					// All four array ids default to 0, so callers must supply each one for
					// getStringArray to find a resource.
					int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and the save later rejects it with
					// ERROR_SAVING.
					shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's arrays before
								// expand is given the resource arrays.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.trackTypes = playlist.trackTypes;
								expander.descriptions = playlist.descriptions;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checked after expand returns, since a CANCEL can reach the expander while it
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandFrom);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the PLAYLIST_EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandFrom);
					return;
				}

				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the static playlist makes later SAVE or EXPAND requests use the
					// expanded one.
					currentPlaylist = newPlaylist;
					broadcast.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (playlist != null && intent != null && newPlaylist != null) {
					// The save runs after the expand broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (shouldSave)
						savePlaylist(newPlaylist, filename);

				}
			} else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may still be busy, so the flags
			// reach the job in progress. stopSelf leads to onDestroy, which cancels any pending
			// work again; the CANCEL intent is still queued by super and does nothing there.
			if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
