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
 * Performs background IO operations for loading, expanding and saving playlists.
 * Other components can request that this service load a playlist from local
 * storage, expand the current playlist or save it.  A broadcast message is sent 
 * when a playlist has been loaded, expanded or saved, or could not be loaded.  
 * An error broadcast message is sent out if an operation failed or was cancelled.
 */
public class Radio111193_PlaylistManager extends IntentService
{	
	/**
	 * Replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing here clears it, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/** The loader/saver. */
	private volatile Playlist.PlaylistLoader ioTask;
	/** The expander. */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so no broadcast helper may run before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/** The status of this service's last operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Default, no-argument constructor.
	 */
	public Radio111193_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio111193_PlaylistManager");
	}
	
	/**
	 * Creates the Intent used to signal that a playlist should be loaded from local storage.
	 * 
	 * @param context the context.
	 * @param filename the name of a file from which the playlist should be loaded.
	 * 
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.LOAD", null, context, 
				Radio111193_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents made here
		// accept a saved playlist of any age.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Load the playlist from a file.  This method updates the status of the service
	 * based on the result of the file load operation.
	 * 
	 * @param filename the name of the file
	 * @param maxAge the maximum age of the file in milliseconds before it should be expanded.
	 * @return the loaded playlist, or <code>null</code> if the operation failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist result = null;		
		// Use a PlaylistLoader to load the serialized playlist from local
		// storage.  If the load succeeds but the playlist is too old, 
		// expansion is needed.
		ioTask = new Playlist.PlaylistLoader();	
		if (ioTask != null)
		{
			try
			{
				// The time is taken before the file is read, so slow IO does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				// If the loader is cancelled or fails without throwing, the status is ERROR_LOADING
				// and null is returned.
				if (ioTask.isCancelled() || ioTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - ioTask.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
					// maxAge and the playlist is STALE. A negative age (timestamp in the future)
					// also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{							
						// The saved playlist is stale.  Expansion is needed,
						// but this operation will not be performed in this method.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{						
						// The playlist was loaded and does not require expansion.						
						// This is the desired operation's success endpoint, so update
						// status to reflect this outcome.
						result = ioTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						// AudioService is told before onHandleIntent updates currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, not ERROR_LOADING, and no stack trace
				// is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Utility method that returns the service's last persisted status.
	 * 
	 * @param service the context from which the status should be read
	 * 
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper service)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = service.getSharedPreferences(
				"com.fenvanix.washingtonusa.Radio111193.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains("STATUS")))
		{
			// The preferences name and the "STATUS" key must match setStatus. valueOf throws
			// IllegalArgumentException if the stored name is not a current PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Getter.
	 * @return the current package prefix.
	 */
	public static String getPackagePrefix()
	{
		// Action strings start with this prefix. Extra keys use
		// "com.fenvanix.washingtonusa.PlaylistManager.extra." instead, which does not.
		return "com.fenvanix.washingtonusa.Radio111193.PlaylistManager.";
	}
	
	/**
	 * Setter for the service's current playlist.
	 * 
	 * @param playlist the playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio111193_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist.
	 * This method updates the status of the service before and after the
	 * save operation.
	 * @param playlist the playlist to save.
	 * @param filename the name of the file, in local storage, to which the playlist
	 * should be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent savedIntent = null;
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is persisted before the IO, so isSavingOrExpanding reports true and onDestroy
			// leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistLoader(playlist);
			if (ioTask != null)
			{
				try
				{
					ioTask.save(this, filename);
					// The status is set before the broadcast, so receivers that call readStatus
					// see SAVED.
					setStatus(PlaylistStatus.SAVED);					
					savedIntent = new Intent();
					savedIntent.setAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets and persists the current status of this service.
	 * @param status the new status that should be set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				"com.fenvanix.washingtonusa.Radio111193.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the persisted status is already current when a
				// following broadcast is received.
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message out to the service status broadcast receiver(s).
	 * 
	 * @param filename the name of the file with which this error is associated, if any
	 * @param playlistID the ID of the playlist with which this error is associated, if any
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at call time, so callers must call setStatus before broadcastError.
		localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Getter for the service's current playlist reference.
	 * 
	 * @return the current playlist, if any.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Utility method that determines whether the specified service is currently expanding a
	 * saved playlist.
	 * 
	 * @param service the service whose status should be checked.
	 * @return <code>true</code> if the service is expanding a playlist; <code>false</code> 
	 * if not.
	 */
	static boolean isExpanding(ContextWrapper service)
	{
		return readStatus(service) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Utility method that determines whether the specified service is currently
	 * loading or expanding a saved playlist.
	 * 
	 * @param service the service whose status should be checked.
	 * @return <code>true</code> if the service is loading or expanding a playlist; 
	 * <code>false</code> if not.
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper service)
	{
		PlaylistStatus status = readStatus(service);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Utility method that determines whether the specified service is currently saving 
	 * or expanding a saved playlist.
	 * 
	 * @param service the service whose status should be checked.
	 * @return <code>true</code> if the service is saving or expanding a playlist; 
	 * <code>false</code> if not.
	 */	
	static boolean isSavingOrExpanding(ContextWrapper service)
	{
		PlaylistStatus status = readStatus(service);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted. Loads are cancelled by setting the loader's state
		// directly.
		if ((status != PlaylistStatus.SAVING) && (ioTask != null))
		{
			if ((ioTask.isPending()) || (ioTask.isRunning()))
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Intent localIntent = null;
		if (intent != null)
		{			
			final String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long maxAge = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// If there is no filename to load, then an error is broadcast.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);					
				}
				else
				{
					// Perform the loading operation.
					Playlist loadedPlaylist = null;						
					loadedPlaylist = loadPlaylist(filename, maxAge);											

					// Broadcast that the playlist is ready only if it really was 
					// loaded; otherwise broadcast that it was not loaded.
					if ((cancelled) || ((ioTask != null) && (ioTask.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)						
					{
						if (loadedPlaylist != null)
						{
							localIntent = new Intent();
							localIntent.setAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						localIntent = new Intent();
						localIntent.setAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.EXPAND".equals(action))
			{
				// Prepare and use PlaylistExpander to expand the service's current 
				// playlist if it is not null.				
				setStatus(PlaylistStatus.EXPANDING);		 		
				String[] filesArray;
				String[] titlesArray;
				String[] descsArray;
				String[] typesArray;
				Playlist result = null;
		 		// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
		 		// the playlist mid-expansion.
		 		Playlist existingPlaylist = currentPlaylist;
		 		if (existingPlaylist != null)
		 		{
		 			final String playlistID = existingPlaylist.id;
		 			// All four extras must name string-array resources. 0 is never a valid
		 			// resource ID, and getStringArray throws Resources.NotFoundException for an ID
		 			// that does not exist.
		 			int filesResID = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
		 			int titlesResID = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
		 			int descsResID = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		 			int typesResID = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		 			final String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
		 			// A null filename passes this check when the flag is set. savePlaylist then
		 			// reports ERROR_SAVING.
		 			final boolean save = (!"".equals(filename))
		 					&& intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		 			if (cancelled)
		 			{
		 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);		
		 				return;
		 			}
		 			else if (existingPlaylist != null)
		 			{
		 				Resources resources = this.getResources();
			 			if (resources != null)
			 			{
			 				expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
			 				if (expander != null)
			 				{
				 				filesArray = resources.getStringArray(filesResID);
				 				titlesArray = resources.getStringArray(titlesResID);
				 				descsArray = resources.getStringArray(descsResID);
				 				typesArray = resources.getStringArray(typesResID);				 				
				 				expander.descriptions = existingPlaylist.descriptions;
				 				expander.titles = existingPlaylist.titles;
				 				expander.files = existingPlaylist.files;
				 				expander.trackTypes = existingPlaylist.trackTypes;			 				
				 				result = expander.expand(filesArray, titlesArray, descsArray, typesArray).
				 						build();
			 				}
			 			}		 				
		 			}

		 			// Status handling: if expander got cancelled, some broadcasting may need to
		 			// be done, and the status must be updated and handled.	 				    			
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);		
					}
			 		
			 		// If result is not null, expansion succeeded.  Save only if 
			 		// the EXTRA_SAVE_AFTER_EXPANDING flag is set.
			 		// If result *is* null, expansion failed.
					else if (result != null)		 					 		
			 		{
			 			setStatus(PlaylistStatus.EXPANDED);
			 			// AudioService receives the expanded playlist;
			 			// currentPlaylist becomes result below.
			 			AudioService.onPlaylistExpanded(result);
			 			if (result != null)
			 			{
			 				localIntent = new Intent();
			 				localIntent.setAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			 				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			 				// Set before the broadcast, so receivers see the expanded playlist.
			 				currentPlaylist = result;
			 				localIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", result.id);
			 				broadcastManager.sendBroadcast(localIntent);
			 			}
			 			if (save)
			 			{
			 				// Saving runs after the EXPANDED broadcast, so the persisted status
			 				// then moves on to SAVED or ERROR_SAVING.
			 				savePlaylist(result, filename);
			 			}
			 		}
			 		else
			 		{
			 			setStatus(PlaylistStatus.ERROR_EXPANDING);
			 			broadcastError(null, playlistID);
			 		}
	 			}
 				else
 				{
 					// With no current playlist there is no filename or ID to report.
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, (String) null);
 				}
			}
			else if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}		 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect while an earlier intent is still being
		// handled on the worker thread.
		if ((intent != null) && ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (ioTask != null)
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf without a start ID stops the service even if other start requests arrived
			// later; onDestroy then cancels pending work.
			stopSelf();
		}
		// Queues every intent for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
}
