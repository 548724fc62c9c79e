package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader;
import com.fenvanix.washingtonusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to load, expand and save {@code Playlist}s.
 */
public class Radio111165_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the single worker thread. A cancel written on one thread must be seen
	 * by the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so clients can read the playlist through getCurrentPlaylist without a service
	 * instance. It outlives each instance of the service.
	 */
	private static Playlist currentPlaylist; 

	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Destructor.
	 */
	@Override
	public void onDestroy() 
	{
		// cancel loading and expanding when the service is stopped
		// saving cannot be cancelled
		if (status != PlaylistStatus.SAVING 
			&& loader != null && (loader.isRunning() || loader.isPending()))
		{
			// Only a load is cancelled here. While status is SAVING the loader is writing a file
			// and is left to finish.
			loader.state = LoaderState.CANCELLED;
		}
			
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Indicates whether the playlist is being expanded.
	 * Clients can use this to (for example) update the 
	 * status UI when they are restored after being dismissed.
	 * @param contextWrapper  a ContextWrapper
	 * @return true if the playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Indicates whether the playlist is being loaded or expanded.
	 * Clients can use this to (for example) update the 
	 * status UI when they are restored after being dismissed.
	 * @param contextWrapper  a ContextWrapper
	 * @return true if the playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist is being saved or expanded.
	 * Clients can use this to (for example) update the 
	 * status UI when they are restored after being dismissed.
	 * @param contextWrapper  a ContextWrapper
	 * @return true if the playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives a PlaylistStatus element indicating the current status of the PlaylistManager.  Clients can use
	 * this to (for example) update their UI when they are restored after being dismissed.
	 * @param ctx  a ContextWrapper
	 * @return a PlaylistStatus element indicating the current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        // Status is read from shared preferences, not the field, so callers without the service
        // instance, such as a restored activity, see the last value setStatus wrote.
        SharedPreferences prefs = ctx.getSharedPreferences(
        							"com.fenvanix.washingtonusa.Radio111165.PlaylistManager", 
        							Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// get the status
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant, so only names written by setStatus may be kept under
				// "STATUS".
				status = PlaylistStatus.valueOf(statusName);
			}				
		}		
		
		return status;
	}
	
	/**
	 * Gets the action prefix for actions handled by {@code PlaylistManager}.
	 * @return  the action prefix
	 */
	public static String actionPrefix()
	{
		return "com.fenvanix.washingtonusa.Radio111165.PlaylistManager.";
	}
	
	/**
	 * Creates the {@code Intent} required to load a playlist with the {@code PlaylistManager}.
	 * @param ctx  a {@code Context}
	 * @param filename  the path and filename of the playlist to load
	 * @return  the {@code Intent} to trigger playlist loading
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent playlistLoadingIntent = new Intent(
				"com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.LOAD", null, 
				ctx, Radio111165_PlaylistManager.class);
		
		// set the filename and maximum age (maxAge of 0 means never stale)
		playlistLoadingIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the freshness check in loadPlaylist. An intent without this extra gets a
		// default of one day instead.
		playlistLoadingIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				(long) 0);
		
		return playlistLoadingIntent;	
	}


	/**
	 * Gets the currently loaded playlist (or null if none is loaded).
	 * @return the currently loaded playlist  
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Constructor.
	 */
	public Radio111165_PlaylistManager()
	{
		super("Radio111165_PlaylistManager");
	}

	/**
	 * Creates the service.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();		
        // Broadcasts from this service stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	
	/**
	 * Handles cancellation requests before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// handle cancellation
		if (intent != null &&
			"com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
		{
			// Handled here rather than in onHandleIntent because the worker thread runs queued
			// intents one at a time. A queued CANCEL would only be seen after the running load or
			// expansion ended.
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist.
	 * @param filename  the path and filename of the playlist file
	 * @param maxAge  the maximum age of the playlist, in milliseconds
	 * @return the {@code Playlist} read from the file 
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Stored in the field before loading so a CANCEL arriving during the load can reach it.
		loader = new PlaylistLoader();
		
		if (loader != null) 
		{
			try 
			{
				// try to load the playlist
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
	            // if loading didn't succeed, return null
	            if (loader.isCancelled() || loader.isPending())
	            {
	            	return playlist;
	            }
	            if (loader.hasFailed())
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	return null;
	            }
	            
				// see if the playlist is still fresh (otherwise it should be replaced)
				long age = (now - loader.timestamp);
				// For example, now 100000, loadedAtMillis 40000 and maxAge 50000 give age 60000,
				// which is stale. A negative age, with the loaded time ahead of the clock, is also
				// stale. A maxAge of 0 or less skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					// playlist is stale 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// build a new Playlist object from the loaded data
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// notify that the playlist has been loaded
				AudioService.onPlaylistLoaded(playlist);							
			}
			catch (FileNotFoundException e)
			{
				// Both failures leave playlist null. onHandleIntent then broadcasts
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist.
	 * @param playlist  the playlist
	 * @param filename  the path and filename of the file to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING also keeps onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader from an earlier load, so a CANCEL from here on marks this saving
			// loader.
			this.loader = new PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
		        intent.setAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached both on invalid input and when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcast indicating an error status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
        intent.setAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers must set the status before broadcasting.
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());		
        
        if (filename != null)
        {
        	intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
        	intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the status.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
        SharedPreferences prefs = this.getSharedPreferences(
				"com.fenvanix.washingtonusa.Radio111165.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();			
			if (editor != null)
			{
				// commit writes synchronously, so getStatus sees the new value once this returns.
				editor.putString("STATUS", status.name());
				editor.commit();
			}				
		}
	}

	/**
	 * Sets the current playlist (stored here in case clients need to access it).
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Called to handle a queued Intent.
	 * @param intent the {@code Intent} to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.LOAD".equals(action)) 
			{
				// get the filename and maximum age
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms (24 hours) applies only when the extra is missing.
				// createLoadIntent always sets it to 0.
				long maxAge = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); 

				// validate parameters
				if (filename == null || "".equals(filename))
				{
					// no filename passed - not going to work
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Checked before the null result because a cancelled load also returns null and
				// must be reported as cancelled, not as not loaded.
				if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) 
				{
					Intent intentToSend = new Intent();
					intentToSend.setAction(
							"com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					intentToSend.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
					intentToSend.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentToSend);					
				}
				else 
				{
					Intent intentToSend = new Intent();
					intentToSend.setAction(
							"com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (playlist != null)
					{
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						Radio111165_PlaylistManager.setCurrentPlaylist(playlist);
						intentToSend.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
						intentToSend.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(intentToSend);
					}
				}
			} 
			// if expansion was requested
			else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Expansion works on the playlist kept by an earlier load or expansion. With none,
				// it fails at once.
				Playlist expandingPlaylist = Radio111165_PlaylistManager.getCurrentPlaylist();
				if (expandingPlaylist == null)
				{
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandingPlaylistId = expandingPlaylist.id;

				// get the resource ids for the files, titles, descriptions and track types
				int filesResId = intent.getIntExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);				
				int trackTypesResId = intent.getIntExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				

				// get the path and filename for saving the playlist, and whether or not to save it 
				String filename = intent.getStringExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename)
						&& intent.getBooleanExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A cancel received before expansion starts skips the work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				}
				else
				{
					// get the current playlist remaining to be expanded
					Playlist currentPlaylist = expandingPlaylist;					
					if (currentPlaylist != null)
					{
						// get the Resources to access files, titles, and descriptions 
						Resources res = getResources();
						if (res != null)
						{
							
							// put the playlist we're expanding into the expander
							this.expander = new PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							
							if (expander != null)
							{
								// Each id must name a string array resource. The default 0 names
								// none, and getStringArray throws Resources.NotFoundException for
								// it.
								String[] items = res.getStringArray((filesResId));
								String[] titles = res.getStringArray((titlesResId));
								String[] descriptions = res.getStringArray((descriptionsResId));
								String[] trackTypes = res.getStringArray((trackTypesResId));
								
								this.expander.files = currentPlaylist.files;
								this.expander.titles = currentPlaylist.titles;
								this.expander.folder = currentPlaylist.folder;
								this.expander.trackTypes = currentPlaylist.trackTypes;
								playlist = this.expander.expand(
										items, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation is checked first because a cancelled expansion may also yield null.
				if (this.expander != null && this.expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
				}
				else if (playlist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandingPlaylistId);
				}
				else
				{
					// expansion completed
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify that the playlist has been replaced
					AudioService.onPlaylistExpanded(playlist);

					Intent intentToSend = new Intent();
					intentToSend.setAction(
							"com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (playlist != null)
					{
						Radio111165_PlaylistManager.setCurrentPlaylist(playlist);
						intentToSend.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(intentToSend);
					}

					// Saving runs after the PLAYLIST_EXPANDED broadcast on the same worker thread,
					// so its SAVED or error broadcast comes later.
					if (save)
					{
						savePlaylist(playlist, filename);
					}
				}
			}
			
			// if save was requested
			else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Saves whatever getCurrentPlaylist holds. With none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// get the current playlist and the path and filename for saving
				Playlist playlist = Radio111165_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"); 

				// save the playlist
				savePlaylist(playlist, filename);
			}
		}
	}
}
