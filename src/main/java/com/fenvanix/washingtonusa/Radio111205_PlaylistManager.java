/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, where it sets volatile flags
 * that the worker checks after each step. Every stage change goes through setStatus, which also
 * stores the status in private preferences, so the static isLoading, isBusySaving and isExpanding
 * helpers can query it without a service instance. Results go out as local broadcasts. The current
 * playlist lives in a static field that EXPAND and SAVE read, so a LOAD or setLoadedPlaylist has
 * to come first.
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

public class Radio111205_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111205.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.";

	/**
	 * Preferences file name: the action prefix without its trailing dot.
	 */
	static final String PLAYLIST_MAN_PREF = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Key for the status enum's name, which readStatus turns back into a constant with valueOf.
	 */
	static final String PREF_STATUS_KEY = "STATUS";

	// /////////////////////////////////////
	// Actions
	// /////////////////////////////////////
	/** Used to request the loading of a playlist */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Used to cancel loading or expanding a playlist */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Used to request the expansion of the current playlist */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Used to request saving the current playlist */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// /////////////////////////////////////
	// Broadcasts
	// /////////////////////////////////////
	/** Informs when a playlist is loaded */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Informs when a playlist is not loaded */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Informs when a playlist is expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Informs when an error occurs */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** Informs when a playlist is saved */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// /////////////////////////////////////
	// Extras
	// /////////////////////////////////////
	/** Used to send the name of the file to load */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Used to send the maximum age (in milliseconds) of the playlist */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Used to send the status of the playlist manager */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** Used to send the id of the playlist */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Extras for EXPAND: the resource ids of four string arrays, and whether to save the result
	 * under EXTRA_FILENAME.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every broadcast path dereferences it, so they work only once the service
	 * has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by CANCEL and not cleared here, so once a CANCEL arrives, every later LOAD or
	 * EXPAND handled by this same service instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save, so CANCEL and onDestroy reach only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Replaced by each expansion; a cancelled expander left here also makes a later LOAD report
	 * cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives the service instance, which the framework stops once its
	 * queue is empty; EXPAND and SAVE read it, and both LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;

	public Radio111205_PlaylistManager() {
		super("Radio111205_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which turns the staleness check off because
	 * loadPlaylist checks age only when it is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(Radio111205_PlaylistManager.ACTION_LOAD, null, context, Radio111205_PlaylistManager.class);

		intent.putExtra(Radio111205_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio111205_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, or the file is stale, missing or
	 * unreadable. A cancelled read leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleness) {
		Playlist playlist = null;

		// Stored in the shared field before reading, so a CANCEL arriving on the main thread can
		// mark this loader cancelled mid-read.
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// Taken before the read, so slow I/O does not count toward the playlist's age.
				long time = System.currentTimeMillis();

				loader.load(this, filename);

				if(loader.isCancelled())
					return playlist;

				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: time 1,000,000 and timestamp 900,000 give a staleness of 100,000 ms,
				// which is fresh under a one-day limit of 86,400,000. A timestamp later than time
				// gives a negative value, which is also treated as stale.
				long staleness = time - loader.timestamp;

				if(maxStaleness > 0 && (staleness < 0 || staleness > maxStaleness)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// The audio service receives the playlist before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences	sharedPreferences =
				context.getSharedPreferences(PLAYLIST_MAN_PREF, MODE_PRIVATE);

		if(sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY))
			status =
					PlaylistStatus.valueOf(
							sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio111205_PlaylistManager.loadedPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Writes the playlist through a loader that wraps it. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an ACTION_ERROR broadcast;
	 * success returns early after ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field, so a CANCEL during the write can flag this loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
				return;
			else
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences	sharedPreferences =
				getSharedPreferences(PLAYLIST_MAN_PREF, MODE_PRIVATE);

		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if(editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure or cancellation occurred;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent brIntent = new Intent();

		brIntent.setAction(ACTION_ERROR);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);

		brIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			brIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(brIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts here and also in isBusySaving, since an EXPAND request can be followed by a
	 * save within the same request.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a loader that is saving is left to finish
		if(status != PlaylistStatus.SAVING)
			if(loader != null)
				if(loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// The expander is cancelled whatever the status, unlike the loader above.
		if(expander != null)
			if(expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; a CANCEL also reaches here
	 * after onStartCommand and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms, when the extra is absent;
				// createLoadIntent sends 0 instead.
				long maxStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxStaleness);

					// loadPlaylist returns without changing the status when cancelled, so
					// CANCELLED_LOADING is set here. A leftover cancelled expander or an earlier
					// CANCEL flag also leads here.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
						return;
					}

					if(playlist == null) {
						Intent brIntent = new Intent();

						brIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						brIntent.putExtra(EXTRA_STATUS, status.name());
						brIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(brIntent);
					}
					else {
						if(playlist != null) {
							Intent brIntent = new Intent();

							brIntent.setAction(ACTION_PLAYLIST_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getLoadedPlaylist
							// already see the new playlist.
							loadedPlaylist = playlist;

							brIntent.putExtra(EXTRA_FILENAME, filename);
							brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(brIntent);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// Set before any check so that isExpanding and isBusySaving report true
				// throughout.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist loadedPlaylist = Radio111205_PlaylistManager.getLoadedPlaylist();

				if(loadedPlaylist != null) {
					final String id = loadedPlaylist.id;
					// A missing resource-id extra yields 0, and getStringArray below throws
					// Resources.NotFoundException for id 0.
					int pFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int pTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int pDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int pTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read and
					// savePlaylist then fails with ERROR_SAVING; only an empty filename skips
					// saving.
					if(!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else {
						if(loadedPlaylist == null)
							playlist = null;
						else {
							Resources res = getResources();

							if(res == null)
								playlist = null;
							else {
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

								if(expander == null)
									playlist = null;
								else {
									String[] pFiles = res.getStringArray(pFilesResId);
									String[] pTitles = res.getStringArray(pTitlesResId);
									String[] pDescriptions = res.getStringArray(pDescriptionsResId);
									String[] pTrackTypes = res.getStringArray(pTrackTypesResId);

									// The expander starts from the loaded playlist's own lists;
									// expand receives the four resource arrays, and build yields
									// the new Playlist.
									expander.files = loadedPlaylist.files;
									expander.titles = loadedPlaylist.titles;
									expander.descriptions = loadedPlaylist.descriptions;
									expander.trackTypes = loadedPlaylist.trackTypes;

									playlist = expander.expand(pFiles, pTitles, pDescriptions, pTrackTypes).build();
								}
							}
						}
					}

					// Checked before success, so a cancel during expansion reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
					}
					else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist. The static field is replaced with
							// it only afterwards.
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null) {
								Intent brIntent = new Intent();

								brIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								brIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, as with LOAD, so receivers read
								// the expanded playlist.
								Radio111205_PlaylistManager.loadedPlaylist = playlist;

								brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(brIntent);
							}

							// Moves the status on to SAVING and then to SAVED or ERROR_SAVING,
							// each with its own broadcast.
							if(saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, id);
						}
					}
				}
				else {
					// Nothing is loaded to expand, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist LOAD or EXPAND last stored; null leads to ERROR_SAVING.
				Playlist playlist = Radio111205_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				// Requests the service to stop; super is still called below, so this CANCEL is
				// queued as well and onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
