/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. The intent's action picks the job in onHandleIntent: LOAD goes through
 * loadPlaylist, EXPAND runs a Playlist.PlaylistExpander fed from string-array resources, and SAVE
 * goes through savePlaylist. Status is only ever changed through setStatus, which keeps it in a
 * volatile field and in private shared preferences, so the static readStatus and is* helpers can
 * query it without a service instance. The static currentPlaylist is shared state: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come
 * before either. CANCEL is handled in onStartCommand on the calling thread, setting flags that the
 * worker checks after each step.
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

public class Radio111183_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also checked in onStartCommand, so it takes
	 * effect before any queued intents run.
	 */
	private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.CANCEL";

	/**
	 * Package-visible; besides naming the file in requests, it is put on the LOADED, NOT_LOADED
	 * and SAVED broadcasts, and on error broadcasts when a filename is known.
	 */
	static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; a missing extra defaults to one day in onHandleIntent, while zero or a
	 * negative value turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.ERROR";

	/**
	 * Holds PlaylistStatus.name() at the moment of sending, on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Radio111183_PlaylistManager() {
		super("Radio111183_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, so the loaded playlist is accepted however old
	 * its saved timestamp is; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(
			Context packageContext,
			String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				packageContext,
				Radio111183_PlaylistManager.class
				);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	static final String PREFERENCES_NAME = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.";

	private static final String PREFERENCES_FILE = "com.fenvanix.washingtonusa.Radio111183.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns the loaded playlist, or null when loading was cancelled, failed, or found the file
	 * missing or too old; every null path except a plain cancellation records a status for
	 * onHandleIntent to report.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Captured before load, so the age is measured from when the request started
				// rather than after a slow read.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (loader.isCancelled() ||
						loader.hasFailed()) {
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// is 90000000, which exceeds the limit, so the playlist is rejected as STALE.
				long age = now - loader.timestamp;

				// A positive max age rejects playlists saved too long ago (or in the future)
				if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.getPlaylist(this);

				this.setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent sets currentPlaylist and sends
				// the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error; this catch must
				// come before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last status persisted by setStatus, so callers can query it even when no service
	 * instance is running, and gets UNKNOWN if nothing was stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.
				getSharedPreferences(
						PREFERENCES_FILE,
						Context.MODE_PRIVATE
						);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()
								)
						);
			}
		}

		return status;
	}

	/**
	 * Returns PREFERENCES_NAME, which differs from PREFERENCES_FILE (where the status is kept) by
	 * a trailing dot.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a PlaylistLoader, whose save writes it, and
	 * broadcasts SAVED with the filename; an IOException ends as ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves this loader alone, so a write in progress
		// is not marked cancelled.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent mIntent = new Intent();
				mIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				mIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(mIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status used by broadcasts and persists its name; commit blocks until
	 * the preferences are written, rather than writing them later.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences prefs = this.getSharedPreferences(
				PREFERENCES_FILE,
				Context.MODE_PRIVATE
				);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status name, so receivers tell the kind of
	 * failure (for example ERROR_SAVING or CANCELLED_EXPANDING) from EXTRA_STATUS; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ACTION_ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			mIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(mIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work for
	 * callers that hold only a ContextWrapper.
	 */
	static boolean isExpanding(
			ContextWrapper contextWrapper
			) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because onHandleIntent, savePlaylist and
		// broadcastError all send through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a running or pending loader as cancelled, except while saving, and cancels a running
	 * or pending expander in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isRunning() ||
					loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
				(expander.isRunning() ||
				expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent
				.getAction();
		if (ACTION_LOAD
				.equals(
						action
						)
				) {
			// LOADING is stored before validation, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMilis = intent
					.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS,
							86400000L
							);

			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null ||
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(
					filename,
					maxAgeMilis
					);

			// Cancellation takes precedence over the result: if the flag or either worker reports
			// cancelled, CANCELLED_LOADING is broadcast even when a playlist came back.
			if (cancelled ||
					(loader != null &&
							loader.isCancelled()) ||
					(expander != null &&
							expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						final Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, uncancelled load, so a
						// failed load keeps the previous playlist for EXPAND and SAVE.
						currentPlaylist = playlist;

						mIntent.putExtra(EXTRA_FILENAME, filename);
						mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(mIntent);
					}

				} else {
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent mIntent = new Intent();
					mIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mIntent.putExtra(EXTRA_STATUS, status.name());
					mIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(mIntent);
				}
			}
		} else if (ACTION_EXPAND
				.equals(
						action
						)
				) {
			// Expands the current playlist with entries from four string-array resources named by
			// id extras, then saves it if asked.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist current = currentPlaylist;

			// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one it
			// ends as ERROR_EXPANDING with neither filename nor id.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}

			// Kept so that the later cancel and failure broadcasts name the playlist that was
			// being expanded.
			String playlistId = current.id;

			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID,
					0
					);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID,
					0
					);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0
					);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0
					);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only when the flag is set and the filename is not empty. Example: a
			// null filename with the flag true still gives true here, and savePlaylist then ends
			// in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING,
					false
					);

			Playlist playlist = null;

			// A CANCEL that arrived before this point stops the job before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, current.id);
				return;
			} else {
				Resources resources = this.
						getResources();

				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(
							current.id,
							current.name
							);

					if (this.expander != null) {
						String[] files = resources.getStringArray(
								filesResId
								);
						String[] titles = resources.getStringArray(
								titlesResId
								);
						String[] descriptions = resources.getStringArray(
								descriptionsResId
								);
						String[] trackTypes = resources.getStringArray(
								trackTypesResId
								);

						// The expander starts from the current playlist's four lists; expand then
						// receives the resource arrays in the order files, titles, descriptions,
						// track types, and build produces the new playlist.
						Playlist.PlaylistExpander currentExpander = this.expander;
						currentExpander.files = current.files;
						currentExpander.descriptions = current.descriptions;
						currentExpander.titles = current.titles;
						currentExpander.trackTypes = current.trackTypes;

						playlist = currentExpander.expand(
								files,
								titles,
								descriptions,
								trackTypes
								)
								.build();
					}
				}
			}

			// Checked after expand returns, since onStartCommand or onDestroy can cancel the
			// expander while it runs.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
			} else
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, and is called before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(
							playlist
							);

					if (playlist != null) {
						final Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;

						mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(mIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers get SAVED or an
					// error afterwards, and the stored status moves on from EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// A null result, for instance when getResources returned null, ends as
					// ERROR_EXPANDING.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
		} else if (ACTION_SAVE
				.equals(
						action
						)
				) {
			// SAVE writes whatever currentPlaylist holds at this moment; the status becomes SAVING
			// before savePlaylist validates its input.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts at once
	 * on the job in progress instead of waiting behind it. stopSelf then asks the service to stop,
	 * and super still queues the intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL
					.equals(
							intent
							.getAction()
							)
					) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
