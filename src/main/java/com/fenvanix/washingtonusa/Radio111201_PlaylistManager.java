/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change is also written to
 * SharedPreferences, so the static isLoading, isSaving and getStatus checks can read it from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE work on, so a successful LOAD must come before them. CANCEL is handled on the main thread
 * in onStartCommand, which marks the running loader or expander as cancelled; onHandleIntent
 * checks those flags after the work returns.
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

public class Radio111201_PlaylistManager extends IntentService {

	/**
	 * Request actions are this prefix plus "action.X"; reply broadcasts are this prefix plus
	 * "broadcast.X".
	 */
	private static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111201.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.extra.";

	/**
	 * Shared across service instances and callers; it is set only after a successful LOAD or
	 * EXPAND, and while it is null, EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL in onStartCommand; this class never clears it, so every later LOAD on the
	 * same instance is reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save, so a cancel reaches the operation in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reports the current status name, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public Radio111201_PlaylistManager() { super("Radio111201_PlaylistManager"); }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio111201_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent uses a default of 86400000 ms, which is one day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the data stale or cannot find the
	 * file, and sets the matching status in each case except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			// Taken before the load starts, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without changing status; a failed load sets ERROR_LOADING.
			if (playlistLoader.isCancelled())
				return playlist;
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long ageMillisecs = now - playlistLoader.timestamp;
			// For example, with a max age of 86400000 and a timestamp 90000000 ms before now, the
			// age exceeds the limit and the result is STALE; a timestamp later than now gives a
			// negative age and is also STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Runs before onHandleIntent stores the result in currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Uses the same preferences file and key as setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.washingtonusa.Radio111201.PlaylistManager", Context.MODE_PRIVATE);
		// Gives UNKNOWN when no status has been stored yet.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The save runs through playlistLoader, and because the status is SAVING, onDestroy does
		// not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.washingtonusa.Radio111201.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is cancelled only when it is not saving, so a save in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, because a cancelled load also
				// returns null.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					// currentPlaylist is replaced only on success; a failed load keeps the
					// previous playlist.
					currentPlaylist = playlist;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist.PlaylistExpander expander = null;
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				String playlistId = currentPlaylist.id;
				// Each of the four array ids defaults to 0, so callers must supply all of them for
				// getStringArray to succeed.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0); 
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this test when the flag is true, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist == null) {
					playlist = null;
				} else {
					Resources resources = this.getResources();
					if (resources == null)
						playlist = null;
					else {
						// Stored in the shared field so onStartCommand or onDestroy can cancel it
						// while it runs.
						expander = playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name); 
						if (expander == null)
							playlist = null;
						else {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's arrays, and expand
							// is then given the four resource arrays.
							expander.files = currentPlaylist.files;
							expander.titles = currentPlaylist.titles;
							expander.descriptions = currentPlaylist.descriptions;
							expander.trackTypes = currentPlaylist.trackTypes;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Reads the shared field again, so a cancel made through it during expand is
				// detected.
				expander = playlistExpander;
				if (expander != null && expander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Called before currentPlaylist is replaced; it receives the newly expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						currentPlaylist = playlist;
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);
				}
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			; // cancelling is handled in onStartCommand
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stops the service, and onDestroy then cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
