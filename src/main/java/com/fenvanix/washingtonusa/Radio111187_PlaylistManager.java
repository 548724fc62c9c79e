/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is shared through a static field, and progress is reported as a status
 * name in private SharedPreferences plus local broadcasts. A load reads a file through a
 * PlaylistLoader and may reject it by age. An expand feeds four string-array resources and the
 * current playlist into a PlaylistExpander and can then save the result. A cancel request is
 * caught in onStartCommand on the main thread, which flags the running loader or expander without
 * waiting for the worker; static status helpers read the same preference so other components can
 * poll it.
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

public class Radio111187_PlaylistManager extends IntentService {

	/**
	 * The extra keys here are literal strings rather than built from getPrefix, so they must match
	 * the keys read in onHandleIntent exactly.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String prefix = getPrefix();
		Intent i = new Intent(prefix + "action.LOAD", null, context, Radio111187_PlaylistManager.class);
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		
		long maxAgeMillis = 0L; // 0 disables the age check
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		return i;
	}

	public Radio111187_PlaylistManager() 
	{
		super("Radio111187_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives each service instance; onHandleIntent replaces it after a
	 * successful load or expand, and the expand and save paths read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader or expander the worker thread last assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; the load path checks it after loading, and the expand path
	 * checks it before starting.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value setStatus writes to preferences; broadcastError and the not-loaded
	 * broadcast copy this field, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null when the file is missing, the open is cancelled or fails, or the playlist is
	 * older than maxAgeMillis. The status is set on each branch except cancel, where the
	 * caller's status stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			// A maxAgeMillis of zero or below skips the age test, so any playlist that reads
			// without failure is accepted.
			boolean checkAge = (maxAgeMillis > 0);
			try 
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				
				if (loader.isCancelled())
					;
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else 
				{
					long age = now - loader.timestamp;
					
					// A negative age, meaning a timestamp later than now, also counts as stale;
					// with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before
					// now gives age 90,000,000 and status STALE.
					if (checkAge && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and sends its broadcast.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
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
		
		return result;
	}

	public static String getPrefix() 
	{
		return "com.fenvanix.washingtonusa.Radio111187.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null or empty filename skips the write, leaving success false so the error branch
		// below runs.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			success = true;
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i;
					i = new Intent();
					String prefix = getPrefix();
					i.setAction(prefix + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					success = false;
				}
			}
		}
		
		// Reached both for rejected input and for an IOException; the status is set first because
		// broadcastError copies it into the intent.
		if (success == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		// The preferences file name is the prefix without its trailing dot, which getStatus must
		// match; commit writes synchronously, so a poll right afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent i;
		i = new Intent();
		String prefix = getPrefix();
		i.setAction(prefix + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		// Returns UNKNOWN when nothing has been stored yet, for example before any request has
		// been handled.
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
		{
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a constant name; setStatus only stores
			// name() values.
			newStatus = PlaylistStatus.valueOf(s);
		}
		return newStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus st = getStatus(context);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish and only a load is marked cancelled, while a
		// running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		String prefix = getPrefix();
		if ((prefix + "action.LOAD").equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
			// The 24*60*60*1000 = 86,400,000 ms default applies only when the extra is absent;
			// createLoadIntent always supplies 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * (60 * (60 * (1000)))));
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a returned playlist: if the flag, the loader or the
				// expander reports cancelled, the result is dropped and CANCELLED_LOADING goes out
				// as an error.
				boolean cancellationRequested = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
				if (cancellationRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) 
				{
					if (playlist != null) 
					{
						Intent i;
						i = new Intent();
						i.setAction(prefix + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						
						i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i;
					i = new Intent();
					i.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status usually tells why nothing loaded: NOT_FOUND, STALE or
					// ERROR_LOADING as set in loadPlaylist.
					i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
		} 
		else if ((prefix + "action.EXPAND").equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = Radio111187_PlaylistManager.getCurrentPlaylist();
			if (playlistToExpand != null)
			{
				String playlistId = playlistToExpand.id;
				
				boolean saveAfterExpanding = false;

				// Resource ids default to 0, so callers must pass all four array ids for
				// getStringArray to find them.
				int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which passes the empty-string test, so the flag
				// alone decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expanded = null;
				
				// A cancel received before expansion starts ends the request here; a cancel during
				// expansion is caught by the isCancelled check below.
				if (cancelled)
				{
					expanded = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) 
				{
					Resources res = getResources();
					if (res != null) 
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) 
						{
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							
							expander.name = playlistToExpand.name;
							expander.titles = playlistToExpand.titles;
							expander.descriptions = playlistToExpand.descriptions;
							expander.trackTypes = playlistToExpand.trackTypes;
									
							expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and before the
					// expanded broadcast is sent.
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) 
					{
						Intent i;
						i = new Intent();
						i.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expanded;
						
						i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						
						broadcastManager.sendBroadcast(i);
					}
					// Saving follows the expanded broadcast, so receivers see PLAYLIST_EXPANDED
					// before any PLAYLIST_SAVED or save error.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} 
		else if ((prefix + "action.SAVE").equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist playlistToSave = Radio111187_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		}
		else if ((prefix + "action.CANCEL").equals(action)) 
		{
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
			final String action = intent.getAction();
			String prefix = getPrefix();
			if ((prefix + "action.CANCEL").equals(action)) 
			{
				// This runs on the main thread while the worker may be busy, so the flag and the
				// loader or expander state are set directly instead of queuing behind the running
				// request.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
