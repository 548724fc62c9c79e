/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It records
 * each step as a PlaylistStatus in private shared preferences and reports outcomes through local
 * broadcasts. LOAD reads a file through Playlist.PlaylistLoader, checks its age and puts the
 * result in a static field. EXPAND takes that static playlist, feeds four string-array resources
 * to Playlist.PlaylistExpander and may then save. SAVE writes the static playlist, so EXPAND and
 * SAVE need an earlier successful LOAD. CANCEL is caught in onStartCommand, on the main thread,
 * and flags the running loader and expander.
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

public class Radio111171_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance for as long as the process lives. It is written
	 * after a successful load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;	
	
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile. It holds the same value that setStatus writes to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent. Nothing
	 * in this class clears it again.
	 */
	private volatile boolean cancelled = false;
	
	
	public Radio111171_PlaylistManager() {
		super("Radio111171_PlaylistManager");
	}

	
	
	// ----------------------- STATIC UTILITY METHODS ---------------------------
	
	
	
	// ---------- GETTERS
	
	
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	public static String getActionPrefix() {
		return "com.fenvanix.washingtonusa.Radio111171.PlaylistManager.";
	}
	
	
	/**
	 * Lets any component with a context read the last stored status without binding to the
	 * service. It returns UNKNOWN until setStatus has stored a value. valueOf needs the stored
	 * text to be a constant name, which setStatus ensures by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newPlaylistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.fenvanix.washingtonusa.Radio111171.PlaylistManager", Context.MODE_PRIVATE);

		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			newPlaylistStatus =
					PlaylistStatus.valueOf(statusString);
		}

		return newPlaylistStatus;		
	}

	
	
	
	/**
	 * EXPANDING counts as loading here as well, so a caller sees true from the start of a load
	 * until an expansion ends.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = getStatus(contextWrapper);
		return ((localStatus == PlaylistStatus.LOADING) ||
					(localStatus == PlaylistStatus.EXPANDING));
	}

	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	
	
	// busy means saving or expanding
	static boolean isBusy(ContextWrapper contextWrapper) {
		// LOADING is not counted, so isBusy stays false during a plain load.
		PlaylistStatus localStatus = getStatus(contextWrapper);
		return ((localStatus == PlaylistStatus.SAVING) ||
					(localStatus == PlaylistStatus.EXPANDING));
	}

	
	
	// ---------- INTENT CREATORS
	
	
	
	
	
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		
		// The intent names this class as its component, so it reaches onHandleIntent's LOAD
		// branch. onHandleIntent would default to 86400000 ms (one day) if the age extra were
		// absent; this creator always stores 0, which turns the age check off.
		Intent intent = new Intent(
				"com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.LOAD", null, context, Radio111171_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		// zero means don't care about age
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	
	

	// ---------- SETTERS
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	
	// ----------------------- PRIVATE UTILITY AND LOGIC METHODS    --------------------
	
	
	
	// ---------- LOADER/EXPANDER
	
	
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMillisecs) {
		
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		Playlist.PlaylistLoader loader = null;
		Playlist playlist = null;
		
		
		// The loader is published to the field before loading starts, so onStartCommand or
		// onDestroy can mark it CANCELLED while load is still running.
		loader = new Playlist.PlaylistLoader();
		playlistLoader = loader; 
		if (playlistLoader == null)
			return null;

		try {
			// The clock is read before the load, and the loader's timestamp is compared with it
			// afterwards.
			long millisecsNow = 
					System.currentTimeMillis();

			loader.load(this, filename);
			
			// A failed loader stores ERROR_LOADING. A cancelled loader returns without a new
			// status, and onHandleIntent stores the cancelled status.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			long loadAgeMillisecs = 
					millisecsNow - loader.timestamp;
			

			// The playlist counts as stale only when a positive limit is given and the age is
			// negative or over the limit. For example, with a limit of 86400000 and an age of
			// 90000000 the result is STALE. An age of -5000 (a timestamp ahead of the clock) is
			// also STALE. With a limit of 0 the playlist is never stale.
			if ((maxAgeMillisecs > 0) &&
					((loadAgeMillisecs < 0) ||
					(loadAgeMillisecs > maxAgeMillisecs))) {
				
				// The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED, and the status
				// is stored after the try block.
				state = PlaylistStatus.STALE;
			} else {
				
				playlist = loader.getPlaylist(this);
				
				// FRESH is stored and AudioService is told before the return, which skips the
				// final setStatus.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
		} catch (java.io.FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// keep NOT_FOUND apart from ERROR_LOADING.
			state = PlaylistStatus.NOT_FOUND;
		} 
		catch (IOException e) {
			e.printStackTrace();
			state = PlaylistStatus.ERROR_LOADING;
		}
		
		// store the given status
		setStatus(state);

		// Every path that reaches here returns null, because the only assignment to playlist
		// returns early.
		return playlist;
	}
	

	
	// ---------- PREFERENCES UTILITY METHODS
	
	
	
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a static getStatus call made right after this sees the
		// new value. Its boolean result is ignored.
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.fenvanix.washingtonusa.Radio111171.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {			
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}

	}
	


	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist or filename, nothing is written. ERROR_SAVING is stored and the error
		// broadcast carries the filename only if it is non-null.
		if ((playlist == null) || (filename == null) || 
				("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		
		// SAVING is stored before the loader exists, so onDestroy leaves the loader alone while it
		// writes.
		setStatus(PlaylistStatus.SAVING);
		
		// Wrapping the playlist in a loader replaces any loader left in the field by an earlier
		// load.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();			
			intent.setAction("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);

			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	/**
	 * The broadcast carries the current status field, so each caller stores its error status
	 * first, as every call here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();			
		intent.setAction("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);		
	}
	


	// ---------------------- INTENTSERVICE METHODS     -------------------------------



	// ---------- LIFECYCLE
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager	= LocalBroadcastManager.getInstance(this);
	}

	
	
	// cleanup stuff
	@Override
	public void onDestroy() {
		// The loader is flagged only when no save is under way. The expander below is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && 
					(playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		
		
		if ((playlistExpander != null) && 
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}



	// ---------- COMMANDS
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		
		// LOADING
		
		if ("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.LOAD".equals(action)) {
			Playlist loadedPlaylist = null;
			String filename = null;

			// LOADING is stored before the extras are read, so isLoading reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");			
			final long maxAgeMillisecs = 
					intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
			
			
			// without a filename there is nothing to load
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the playlist into loadedPlaylist
			loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			
			// if we were cancelled while loading, we will broadcast an error
			// to the service and store a status
			if (cancelled ||
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			// if the playlist was not loaded, we will broadcast an error
			// to the service and store a status
			} else if (loadedPlaylist == null) {
				Intent notLoadedIntent = new Intent();			
				notLoadedIntent.setAction("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
				
				// if the playlist was stored properly,
				// we will tell the service it is there
			} else if (loadedPlaylist != null) {
				Intent loadedIntent = new Intent();			
				loadedIntent.setAction("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast, so receivers can fetch it at
				// once with getLoadedPlaylist.
				Radio111171_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
				loadedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

				broadcastManager.sendBroadcast(loadedIntent);
				
			}
		
		// EXPANDING
			
		} else if ("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist loadedPlaylist = null;
			Playlist unexpandedPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descsResId = 0;
			int trackTypesResId = 0;
			String filename = "";
			boolean saveAfterExpanding = false;
			
			String unexpandedPlaylistId = null;
			
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			
			// process the intent
			loadedPlaylist = Radio111171_PlaylistManager.getLoadedPlaylist();
			// Expansion works only on the playlist left by an earlier successful LOAD or EXPAND.
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			unexpandedPlaylist = loadedPlaylist;
			// The id is kept aside because loadedPlaylist may be replaced by the expansion result
			// or set to null, and later error broadcasts still need to name the original playlist.
			unexpandedPlaylistId = loadedPlaylist.id;
			// Each of the four ids must name a string-array resource, because all four are passed
			// to getStringArray. A missing extra yields 0.
			filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
			descsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
			// A null filename also passes this test, so the save flag is still read. If it is set,
			// savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			
			// EXPAND THE LOADED PLAYLIST
			
			// if we were cancelled, don't expand
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				loadedPlaylist = null;
				return;
			
			// if there is a playlist, try to expand it
			} else if (loadedPlaylist != null) {
				
				// see if we can get resources of any kind
				Resources r = getResources();
				if (r == null)
					loadedPlaylist = null;
				
				// see if we can expand it
				else {
					
					// create the expander with required data
					playlistExpander = 
						new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander == null)
						loadedPlaylist = null;
					
					// first, load  the resources to expand with
					else {
						files = r.getStringArray(filesResId);
						titles = r.getStringArray(titlesResId);
						descriptions = r.getStringArray(descsResId);
						trackTypes = r.getStringArray(trackTypesResId);
						
						// set properties from playlist
						playlistExpander.name = 
								loadedPlaylist.name;
						playlistExpander.descriptions = 
								loadedPlaylist.descriptions;
						playlistExpander.files = 
								loadedPlaylist.files;
						playlistExpander.trackTypes = 
								loadedPlaylist.trackTypes;
						
						// expand the appropriate lists
						loadedPlaylist =
								playlistExpander.expand(
										files, 
										titles, 
										descriptions, 
										trackTypes
										).build();
					}
				}
				
			}
			
			
			
			// if we were cancelled while expanding, we will broadcast an error
			// to the service and store a status
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				
			// if the playlist was not expanded, we will broadcast an error
			// to the service and store a status
			} else if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				
			// if the playlist was stored properly,
			// we will tell the service it is there
			// and save it if so instructed
			} else {
				// EXPANDED is stored and AudioService is told before the static playlist is
				// replaced and the broadcast goes out.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(loadedPlaylist);

				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();			
					loadedIntent.setAction("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio111171_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
					loadedIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				}
				
				// The save runs after the EXPANDED broadcast, so the stored status then moves on
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(loadedPlaylist, filename);
			}
			
			
		// SAVING
				
		} else if ("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.SAVE".equals(action)) {
			String filename = "";
			
			// SAVE writes whatever static playlist an earlier LOAD or EXPAND left. If there is
			// none, savePlaylist stores ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// process the intent
			filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");		
			
			savePlaylist(Radio111171_PlaylistManager.getLoadedPlaylist(), filename);
			
			
		// CANCELLING
			
		} else if ("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}				
		
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// handles queued intents one at a time. Catching CANCEL here lets it reach a load or
		// expansion that is already running. The CANCEL intent is still passed to super and
		// queued, and its onHandleIntent branch does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenvanix.washingtonusa.Radio111171.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	
}
