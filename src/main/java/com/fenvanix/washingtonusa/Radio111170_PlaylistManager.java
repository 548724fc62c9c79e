/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and persists a status name in a private preferences
 * file so other components can poll progress through the static readStatus helpers. A load reads a
 * persisted playlist, checks its age, hands a fresh one to AudioService and keeps it in the static
 * loadedPlaylist field. An expand merges string-array resources into that field, and a save writes
 * it to a file, so a playlist must be loaded or set through setLoadedPlaylist before either can
 * succeed. Cancel requests arrive on the main thread in onStartCommand and set volatile flags that
 * the worker checks after each step.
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

public class Radio111170_PlaylistManager extends IntentService
{

	/**
	 * Created in onCreate; every result and error broadcast of this service goes through it, so
	 * only receivers registered in this app's process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.ERROR";
	
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; it still reaches onHandleIntent afterwards,
	 * where it matches no branch and does nothing.
	 */
	public static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.EXPAND";
	
	/**
	 * Name of the private preferences file holding the status under STATUS_KEY, shared by
	 * setStatus and the static readers.
	 */
	private static final String PLAYLIST_MANAGER_FILE = "com.fenvanix.washingtonusa.Radio111170.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy read them on the main thread while the worker
	 * thread replaces them for each request; a cancel only reaches the instance stored at that
	 * moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so once true every later load or expand handled
	 * by this service instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this copy rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * expand and save both start from it.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio111170_PlaylistManager()
	{
        super("Radio111170_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist pl)
    {
    	loadedPlaylist = pl;
    }
    
    public static String getPrefix()
    {
    	return "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.";
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Returns UNKNOWN when no status has been stored yet; a stored string that is not a
    	// PlaylistStatus name makes valueOf throw IllegalArgumentException.
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_FILE, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(STATUS_KEY))
    		{
    			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	return result;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void setStatus(PlaylistStatus s)
    {
    	// The field is updated before the preferences so a broadcast sent right after uses the new
    	// status; commit writes synchronously, so static readers see it once this returns.
    	status = s;
    	
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_FILE, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(STATUS_KEY, s.name());
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlist_id)
    {
    	// Carries whatever status is current, so callers set the failure status before calling
    	// this.
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast(intent);
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio111170_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
    	// Maximum age of the persisted playlist.
    	// 0 means treat persisted playlists as always fresh and to always use them if they exist.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns the playlist only when the read succeeded and is fresh; otherwise returns null with
     * the status left as STALE, NOT_FOUND, ERROR_LOADING, or unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistInMillisecs)
    {
    	loader = new Playlist.PlaylistLoader();
    	
    	Playlist playlist = null;
    	
    	if (loader != null)
    	{
    		try
    		{
    			// The time is taken before the read, so the read's own duration does not count
    			// toward the age.
    			long now = System.currentTimeMillis();
    			
				loader.load(this, filename);
				
				// A cancelled read leaves the status untouched and returns null; onHandleIntent
				// decides what to report. A failed read stores ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a maximum age of 86400000 and a timestamp 100000000 ms before
					// now, the age exceeds the limit and the result is STALE.
					long playlistAge = now - loader.timestamp;

					/* Use the persisted playlist unless it is older than
					 * the maximum age; a maximum age of 0 or less means
					 * no limit. A negative age counts as stale.
					 */
					if (maxAgePlaylistInMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgePlaylistInMillisecs))
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
    		catch (FileNotFoundException e)
			{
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success
     * broadcasts PLAYLIST_SAVED and returns early, so only failures reach the final two lines.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it, though onDestroy skips
			// cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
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
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

    	// Runs on the main thread as soon as the intent arrives, before earlier queued work
    	// finishes, so a cancel can reach a load or expand already running on the worker.
    	if (intent != null)
		{
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
    			if (loader != null)
        		{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
    			
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			
    			// Every intent, cancel included, is still passed to super, which queues it for
    			// onHandleIntent.
    			stopSelf();
	    	}
		}

    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * onHandleIntent handles three types of intent: 
     * 	ACTION_LOAD: 
     * 		filename (String):	The filename of the persisted playlist.
     * 		maxage (long):		The maximum age of the persisted playlist in 
     * 							millisecs; 0 means no limit.
     * ACTION_EXPAND: Expands the loaded playlist with the string array 
     * resources given by the intent and saves it if requested.
     * Possible extra added to the intent:
     * 		filesResId			(int):	the string array resource id of the files
     * 		filename 			(String): the filename of the file to be written to
     * 		titlesResId			(int):	the string array containing the titles of the tracks
     * 		descriptionsResId	(int):	the string array containing the descriptions of the tracks
     * 		trackTypesResId		(int):	the string array containing the track types
     * 		saveAfterExpanding	(boolean): whether to save the expanded playlist
     * 
     * ACTION_SAVE:
     * 		filename (String): the filename of the file to be written to
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgePlaylistInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgePlaylistInMillisecs);
					// Cancellation from any source wins over the load result, so a playlist read
					// just before the cancel is neither stored in loadedPlaylist nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent _intent = new Intent();
						_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						_intent.putExtra(EXTRA_STATUS, status.name());
						_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(_intent);
					}
					else if (playlist != null)
					{
						Intent _intent = new Intent();
						_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Kept for later ACTION_EXPAND and ACTION_SAVE requests.
						loadedPlaylist = playlist;
						_intent.putExtra(EXTRA_FILENAME, filename);
						_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(_intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the save extra to be true and a filename that is not empty; a null
				// filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				boolean writeAfterMerge = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist newPlaylist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (expander != null)
						{
							
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
						
							// The expander starts from the current playlist's arrays, so expand
							// works on top of the loaded contents.
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.files = playlist.files;
							expander.trackTypes = playlist.trackTypes;
							
							newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expansion, so a cancel that arrived during expand reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist before loadedPlaylist is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null)
					{
						Intent _intent = new Intent();
						_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(_intent);
					}
					
					// Saving happens after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (writeAfterMerge)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status goes from here to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

}
