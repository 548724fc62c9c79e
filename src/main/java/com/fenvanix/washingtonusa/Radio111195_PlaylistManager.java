/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in shared preferences, so the static helpers can check progress from any
 * context without reaching the service instance. The latest loaded or expanded playlist is kept in
 * a static field; EXPAND uses it as its source, and other code can read or replace it. A CANCEL
 * intent is caught in onStartCommand on the main thread, so it can flag a job that is already
 * running.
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

public class Radio111195_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, whether it was created for a load or a save, so that
	 * cancellation can reach it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and checked by the worker during LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	public Radio111195_PlaylistManager() {
		super("Radio111195_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.action.LOAD", null, context, Radio111195_PlaylistManager.class);
		load.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}




	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if(status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so the flags reach a job the worker is already
		// running.
		if(intent != null && "com.fenvanix.washingtonusa.Radio111195.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// CANCEL is still queued, but onHandleIntent has no branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent)
			return;

		Resources res;
		String mainFilename, playlistId;

		final String action = intent.getAction();

		if("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			mainFilename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A missing or empty filename goes straight to ERROR_LOADING, and no loader is
			// created.
			if (null == mainFilename || "".equals(mainFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(mainFilename, null);
			}
			else {
				// Returns null unless the file loaded fresh; loadPlaylist has already set the
				// reason (NOT_FOUND, STALE or ERROR_LOADING), which the not-loaded broadcast
				// passes on.
				Playlist playlist = loadPlaylist(mainFilename, maxAgeMillisecs);

				// A cancelled loader counts as cancelled here, as does a cancelled
				// expander left over from an earlier EXPAND.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(mainFilename, null);
				}
				else if (playlist != null)
					broadcastPlaylistLoaded(playlist, mainFilename);
				else
					broadcastPlaylistNotLoaded(mainFilename);
			}

		}
		else if("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Taken into a local copy so that a concurrent setCurrentPlaylist cannot swap the
			// source partway through the expansion.
			Playlist sourcePlaylist = currentPlaylist;

			if(sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;  // save this for possible errors

				// Each of these resource IDs defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				mainFilename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean shouldSave = !"".equals(mainFilename) && intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null && (res = getResources()) != null &&
						(expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// The expander starts from the source playlist's four lists, and the four
					// resource arrays are then passed to expand.
					expander.titles = sourcePlaylist.titles;
					expander.descriptions = sourcePlaylist.descriptions;
					expander.trackTypes = sourcePlaylist.trackTypes;
					expander.files = sourcePlaylist.files;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}


				// Checked before the result, so a cancellation reports CANCELLED_EXPANDING even if
				// a playlist was built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast goes out, and
					// the broadcast then makes it the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					// The save runs after the expanded broadcast, so receivers see EXPANDED before
					// the status moves to SAVING.
					if (shouldSave) {
						savePlaylist(playlist, mainFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// Nothing has been loaded or set yet, so there is no playlist to expand and no ID
				// to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or filename is turned into ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
		}
		// CANCEL is handled in onStartCommand
	}

	private Playlist loadPlaylist(String mainFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();

		if(fileTask != null) {
			try {
				// The time is read before loading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, mainFilename);

				if(fileTask.hasFailed() || fileTask.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					long ageMillisecs = now - fileTask.timestamp;
					// With the one-day default (86400000 ms), a file saved 30 hours ago has an age
					// of 108000000, which counts as STALE. A negative age, from a timestamp in the
					// future, also counts as stale.
					if(maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);  // it's too old...
					else {
						// Only a fresh load builds a playlist and passes it to AudioService.
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	private void savePlaylist(Playlist playlist, String mainFilename) {
		// Both the null and the empty filename cases broadcast an error with whatever filename was
		// given.
		if(playlist == null || mainFilename == null || "".equals(mainFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(mainFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing fileTask with a save loader while the status is SAVING keeps onDestroy from
		// cancelling this save.
		fileTask = new Playlist.PlaylistLoader(playlist);

		if(fileTask == null)
			return;

		try {
			fileTask.save(this, mainFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(mainFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(mainFilename, null);
		}

	}

	private void broadcastPlaylistLoaded(Playlist playlist, String mainFilename) {
		if(playlist != null) {
			Intent loaded = new Intent();
			loaded.setAction("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the playlist named
			// by PLAYLIST_ID.
			currentPlaylist = playlist;
			loaded.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", mainFilename);
			loaded.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}
	}

	private void broadcastPlaylistNotLoaded(String mainFilename) {
		Intent notLoaded = new Intent();
		notLoaded.setAction("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the reason the load failed from STATUS.
		notLoaded.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		notLoaded.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", mainFilename);
		broadcastManager.sendBroadcast(notLoaded);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent loaded = new Intent();
			loaded.setAction("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loaded.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}
	}

	private void broadcastPlaylistSaved(String mainFilename) {
		Intent saved = new Intent();
		saved.setAction("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", mainFilename);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String mainFilename, String playlistId) {
		Intent e = new Intent();
		e.setAction("com.fenvanix.washingtonusa.Radio111195.PlaylistManager.broadcast.ERROR");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		// Extras are added only when known, so receivers must allow for missing FILENAME or
		// PLAYLIST_ID.
		if(mainFilename != null)
			e.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", mainFilename);
		if(playlistId != null)
			e.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(e);
	}


	private void setStatus(PlaylistStatus c) {
		status = c;
		// commit writes synchronously, so a readStatus call made right after this returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.washingtonusa.Radio111195.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", c.name());
				editor.commit();
			}
		}
	}


	/**
	 * Matches the start of the action and broadcast strings, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.fenvanix.washingtonusa.Radio111195.PlaylistManager.";
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.washingtonusa.Radio111195.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf needs the stored text to name a PlaylistStatus constant; setStatus only ever
		// writes constant names.
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A later LOAD or EXPAND broadcast overwrites whatever is set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
