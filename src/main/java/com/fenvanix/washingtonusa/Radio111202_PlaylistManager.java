/*
 * Handles load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Load reads a file through
 * Playlist.PlaylistLoader and rejects it as STALE when its timestamp falls outside the allowed
 * age. Expand builds a new playlist from the static currentPlaylist plus four string-array
 * resources, and save writes currentPlaylist to a file. Each step records a PlaylistStatus in
 * private shared preferences, which the static getStatus helpers read back. A cancel intent is
 * handled in onStartCommand, before it is queued, by flagging the running loader or expander.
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
 * A service that does its work off the UI thread:
 * loading a playlist in a separate thread;
 * expanding or resolving a playlist in a separate thread;
 * persisting a playlist to a file on a separate thread;
 */
public class Radio111202_PlaylistManager extends IntentService {

	// values for the intent local broadcast extras and actions
	public static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.SAVE";

	/**
	 * Despite its name, this key also carries the playlist id in the SUCCESS_LOADED and
	 * SUCCESS_EXPANDED broadcasts.
	 */
	public static final String ERROR_PLAYLIST_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Every error and cancellation broadcast uses this action, whether it comes from load, expand
	 * or save; receivers tell them apart by STATUS_EXTRA.
	 */
	public static final String ERROR_LOADING = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.ERROR";
	public static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_FILES_RES_ID_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXPAND_SAVE_AFTER_EXPANDING_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXPAND_TITLES_RES_ID_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or below turns the age check off; when the extra is absent, onHandleIntent
	 * uses one day (86400000 ms).
	 */
	public static final String LOAD_MAX_AGE_MILLISECS_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the preferences file that setStatus writes and getStatus reads.
	 */
	public static final String PREFERENCES_NAME = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager";
	
	/**
	 * Name and values for preferences storage
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	public static final String STATUS_EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";

	public static final String SUCCESS_EXPANDED = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String SUCCESS_LOADED = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String SUCCESS_LOAD_FAILED = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String SUCCESS_SAVED = "com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them and cancel them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and never cleared in this instance, so any later load or expand it
	 * handles reports a cancellation; save does not check it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * The current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio111202_PlaylistManager() {
		super("Radio111202_PlaylistManager");
	}

	public static String getPreferencesName ()
	{
		// The trailing period makes this differ from the exact name that getStatus and setStatus
		// pass to getSharedPreferences.
		return Radio111202_PlaylistManager.PREFERENCES_NAME + ".";
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent addressed to this service class.
	 */
	static Intent createLoadIntent (Context context, String fileName)
	{
		Intent intent = new Intent(Radio111202_PlaylistManager.ACTION_LOAD, null, context, Radio111202_PlaylistManager.class);
		intent.putExtra(Radio111202_PlaylistManager.EXTRA_FILENAME, fileName);
		// setting the files max age to 0 or negative makes it fresh and not expired
		intent.putExtra(Radio111202_PlaylistManager.LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * loads a playlist from the given file name using the loader
	 * @return the loaded playlist or null if the load was not successful
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis)
	{
		// Kept in the field rather than a local so that a cancel arriving in onStartCommand or
		// onDestroy can mark this loader cancelled while load runs.
		this.fileLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( this.fileLoader != null )
		{
			try
			{
				// Taken before the open, so the age is measured against the moment loading began.
				long fileAttemptedToBeOpenedTimestamp = System.currentTimeMillis();
				this.fileLoader.load(this, fileName);
				// A cancelled or failed open leaves the playlist null; only a failed one sets ERROR_LOADING.
				if ( ! this.fileLoader.isCancelled() && ! this.fileLoader.hasFailed() )
				{
					long timestamp = this.fileLoader.timestamp;
					long fileAge = fileAttemptedToBeOpenedTimestamp - timestamp;
					// Example: with maxAge 86400000 and a file stamped 100000 ms before the open,
					// fileAge is 100000 and the file is fresh; a timestamp in the future gives a
					// negative age and counts as stale; maxAge 0 never ages out.
					boolean agedOut = ( ( maxAgeInMillis > 0 ) && ( ( fileAge < 0 ) || ( fileAge > maxAgeInMillis ) ) );
					if ( agedOut )
					{
						// A stale file leaves playlist null, so onHandleIntent sends
						// SUCCESS_LOAD_FAILED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if ( this.fileLoader.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the PlaylistManager service status as persisted in preferences.
	 * This is the preference being stored by this service.
	 * @param context The context to use to get shared preferences;
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			if ( prefs.contains(PREFERENCE_STATUS) )
			{
				// setStatus always stores status.name(), so values it wrote parse back; the
				// default string is never used because contains was checked first.
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			else
			{
				status = PlaylistStatus.UNKNOWN;
			}
		}
		else
		{
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * Static, so the value is shared by every instance of the service; expand and save both read
	 * it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio111202_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty name, skips straight to the ERROR_SAVING broadcast
		// below.
		if ( ( playlist != null ) && ( fileName != null ) && ( ! "".equals(fileName) ) )
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field; onDestroy leaves it alone while status is
			// SAVING.
			this.fileLoader = new Playlist.PlaylistLoader(playlist);
			if ( this.fileLoader == null ) return;
			try
			{
				this.fileLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Radio111202_PlaylistManager.SUCCESS_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio111202_PlaylistManager.EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(intent);
				// Returning here skips the error path; an IOException falls through to it.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Sets the PlaylistManager service status and persists it in preferences.
	 * This is the preference read by getStatus.
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first because broadcastError reads it; commit() writes
		// synchronously, so the stored status is current before the next broadcast.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS_EXTRA takes the current status, so each caller runs setStatus before this; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String rootPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio111202_PlaylistManager.ERROR_LOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio111202_PlaylistManager.STATUS_EXTRA, this.status.name());
		if ( fileName != null ) intent.putExtra(Radio111202_PlaylistManager.EXTRA_FILENAME, fileName);
		if ( rootPlaylistId != null ) intent.putExtra(Radio111202_PlaylistManager.ERROR_PLAYLIST_EXTRA, rootPlaylistId);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist's root;
	 * it may be null;
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio111202_PlaylistManager.currentPlaylist;
	}

	/**
	 * Checks the PlaylistManager service status.
	 * @returns True if the status is "Expanding", false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, which stays in preferences after the service stops until
		// another setStatus replaces it.
		PlaylistStatus status = getStatus(context);
		return( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Checks the PlaylistManager service status
	 * @param context
	 * @return True if the status is "Loading" or "Expanding"; false otherwise
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Checks the PlaylistManager service status
	 * @param context
	 * @return True if the status is "Saving" or "Expanding"; false otherwise
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expand request may end with savePlaylist, so EXPANDING is counted as saving as well.
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any onHandleIntent call, because every result path sends a
		// broadcast through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not cancelled, so a write in progress can finish; a
		// running or pending load is marked cancelled by setting its state directly.
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.fileLoader != null ) &&
			 ( this.fileLoader.isRunning() || this.fileLoader.isPending() ) )
		{
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( ( this.expander != null ) &&
			 ( this.expander.isRunning() || this.expander.isPending() ) )
		{
			this.expander.cancel();
		}
		// stop any running loader or expander before the worker thread ends
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no max age.
				final long maxAgeInMillis = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 86400000L);

				// if filename is not given return error
				if ( ( fileName == null ) || "".equals(fileName) )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				// try to load playlist file
				Playlist playlist = this.loadPlaylist(fileName, maxAgeInMillis);

				// client canceled
				if ( this.cancelled || ( ( this.fileLoader != null ) && this.fileLoader.isCancelled() ) || ( ( this.expander != null ) && this.expander.isCancelled() ) )
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				if ( playlist != null )
				{
					if ( playlist != null )
					{
						Intent intent2 = new Intent();
						intent2.setAction(Radio111202_PlaylistManager.SUCCESS_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load; any failure
						// leaves the previous playlist in place.
						Radio111202_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra(Radio111202_PlaylistManager.EXTRA_FILENAME, fileName);
						intent2.putExtra(Radio111202_PlaylistManager.ERROR_PLAYLIST_EXTRA, playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
				}
				else
				{
					// Failure gets its own action; STATUS_EXTRA tells which case occurred, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					Intent intent2 = new Intent();
					intent2.setAction(Radio111202_PlaylistManager.SUCCESS_LOAD_FAILED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(STATUS_EXTRA, this.status.name());
					intent2.putExtra(Radio111202_PlaylistManager.EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(intent2);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier successful load or setCurrentPlaylist call; without
				// it the request ends in ERROR_EXPANDING.
				final Playlist root = Radio111202_PlaylistManager.currentPlaylist;
				String rootPlaylistId = null;
				if ( root != null )
				{
					rootPlaylistId = root.id;
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
					return;
				}
				// Each of these extras must be set, since getStringArray with the default id 0
				// throws Resources.NotFoundException.
				final int fileNamesResId = intent.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
				final String playlistFileName = intent.getStringExtra(Radio111202_PlaylistManager.EXTRA_FILENAME);
				boolean savePlaylistAfterExpanding = false;
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if ( ( ! "".equals(playlistFileName) ) && intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXPANDING_EXTRA, false) )
				{
					savePlaylistAfterExpanding = true;
				}
				Playlist playlist = null;

				// client canceled
				if ( this.cancelled )
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String) null, root.id);
					return;
				}
				else if ( root != null )
				{
					Resources resources = this.getResources();
					if ( resources != null )
					{
						// Stored in the field so that a cancel can reach it while expand runs.
						this.expander = new Playlist.PlaylistExpander(root.id, root.name);
						if ( this.expander != null )
						{
							String [] fileNames = resources.getStringArray(fileNamesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);
							// this needs to be cleaned up
							this.expander.files = root.files;
							this.expander.titles = root.titles;
							this.expander.descriptions = root.descriptions;
							this.expander.trackTypes = root.trackTypes;
							// The root's arrays are assigned to the expander first; expand then
							// receives the four resource arrays, and build() yields the new
							// playlist.
							playlist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// client canceled
				if ( ( this.expander != null ) && this.expander.isCancelled() )
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String) null, rootPlaylistId);
					return;
				}

				if ( playlist != null )
				{
					// When a save follows, savePlaylist sets SAVING and then SAVED or
					// ERROR_SAVING, so EXPANDED is not the status left in preferences.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if ( playlist != null )
					{
						Intent intent2 = new Intent();
						intent2.setAction(Radio111202_PlaylistManager.SUCCESS_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						Radio111202_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra(Radio111202_PlaylistManager.ERROR_PLAYLIST_EXTRA, playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
					if ( savePlaylistAfterExpanding )
					{
						this.savePlaylist(playlist, playlistFileName);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, rootPlaylistId);
					return;
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Radio111202_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Radio111202_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				// onStartCommand runs before the intent is queued, so this takes effect while an
				// earlier intent is still inside onHandleIntent; super still enqueues the cancel
				// intent, which onHandleIntent ignores.
				this.cancelled  = true;
				if ( this.fileLoader != null )
				{
					this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null )
				{
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation of any loader or
				// expander still running or pending.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
