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
 * Service for loading, expanding and saving playlists on a background thread.
 * Results and errors are reported through local broadcasts.
 */
public class Radio111167_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because CANCEL sets these from the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND set it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio111167_PlaylistManager()
	{
		// Names the worker thread that handles the queued intents.
		super("Radio111167_PlaylistManager");
	}
	
	/**
	 * Create an intent for loading a playlist by file name, setting up the playlist expiration
	 * time to 0, so that the playlist is not required to expire/refresh.
	 * 
	 * @param context the context for this intent, typically the calling activity or service.
	 * @param fileName the file name of the saved playlist to load
	 * @return the load playlist intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.LOAD", null, context, 
				Radio111167_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age loads.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Load the playlist from file
	 * @param fileName the name of the playlist file to load
	 * @param maxAgeMillisecs the maximum age of the playlist in milliseconds
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		
		try
		{
			// The time is taken before loading, so the age is measured from when this request
			// started.
			long currentTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long playlistAge = (currentTime-loader.timestamp);		// in ms
			// The check only applies when a max age is set. A timestamp in the future gives a
			// negative age and also counts as stale. For example, with the 86400000 ms default, a
			// file saved 25 hours ago has an age of 90000000, so it is STALE and null is returned.
			if ((maxAgeMillisecs > 0) && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			// This must come before the IOException catch, since FileNotFoundException is a
			// subclass of it. A missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	

	/**
	 * Get current status of playlist manager
	 * @param w the context wrapper for internal app context 
	 * @return the current status of the playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper w)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in private preferences so the static queries can read it without a
		// running service instance.
		SharedPreferences settings = w.getSharedPreferences("com.fenvanix.washingtonusa.Radio111167.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS"))
		{
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.fenvanix.washingtonusa.Radio111167.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the given playlist to file
	 * @param playlist the playlist to save
	 * @param fileName the name of the playlist file to save
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(broadcastIntent);
			
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Set the state of the playlist manager
	 * @param status the status to assign
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field copy is read by broadcastError and onDestroy. commit writes synchronously, so
		// the static getters see the new value at once.
		this.status = status;				// save in case or subsequent cancel
	    SharedPreferences settings = getSharedPreferences("com.fenvanix.washingtonusa.Radio111167.PlaylistManager", 0);
	    if (settings != null)
	    {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
			    editor.putString("STATUS", status.name());
			    editor.commit();
		    }
	    }
	}
	
	/**
	 * Broadcast playlist manager error
	 * @param fileName (optional) file name of playlist that error relates to
	 * @param playlistId (optional) playlist id of playlist that error relates to
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// broadcast an error status (like cancelled, etc.)
		//
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers set the status before calling
		// this.
		broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper w)
	{
		return (getStatus(w) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		// EXPANDING also counts as saving, because an EXPAND intent may end by saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// if not saving, ask the loader to cancel
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// ask the expander to cancel
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used only when the extra is absent. createLoadIntent
				// always passes 0.
				final long maxAgeMilliseconds = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, (long) maxAgeMilliseconds);

				// Cancellation is checked after the load returns, and it wins even if a playlist
				// was read.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
								|| (builder != null && builder.isCancelled()))
				{
					// broadcast an error status (like cancelled, etc.)
					//
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// broadcast that the playlist has been loaded
						//
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}	
				else
				{
					// broadcast that the playlist has not been loaded
					//
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			
			else if ("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// Resource IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid ID.
					int filesArrayResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savedFileName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
					// A save is only honoured when a non-empty file name is given. A null name
					// still reaches savePlaylist, which reports ERROR_SAVING.
					if (!"".equals(savedFileName))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						// broadcast an error status (like cancelled, etc.)
						//
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// create an expander for the current playlist
							builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (builder != null)
							{
								String[] files = r.getStringArray(filesArrayResId);
								String[] titles = r.getStringArray(titlesArrayResId);
								String[] descriptions = r.getStringArray(descriptionsArrayResId);
								String[] trackTypes = r.getStringArray(trackTypesArrayResId);
								// copy the playlist settings to the expander
								builder.files = currentPlaylist.files;
								builder.titles = currentPlaylist.titles;
								builder.descriptions = currentPlaylist.descriptions;
								builder.trackTypes = currentPlaylist.trackTypes;
								// expand the playlist with the tracks from the resource arrays
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// set state to expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
												
						if (playlist != null)
						{
							// broadcast that the playlist has been expanded
							//
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced with the expanded one before
							// receivers are told.
							Radio111167_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast. The status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							// save the expanded playlist when requested by the intent
							savePlaylist(playlist, savedFileName);
						}
					}
				}
				else
				{
					// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.SAVE".equals(action))
			{
				// save the current playlist on the background service thread
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static current playlist; if it is null, the request ends in
				// ERROR_SAVING.
				String param1 = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), param1);		// saving directly broadcast SAVED intent
			}
			else if ("com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // CANCEL is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would queue it behind the running work.
        if (intent != null && "com.fenvanix.washingtonusa.Radio111167.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
        {
            cancelled = true;
            if (loader != null)
            {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null)
            {
            	builder.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel requests.
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
