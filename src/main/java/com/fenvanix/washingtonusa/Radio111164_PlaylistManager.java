/*
 * Runs playlist loading, expanding and saving as queued requests on the service's worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action to
 * loadPlaylist, the resource-based expansion, or savePlaylist, and each step records its progress
 * through setStatus. setStatus writes the status to shared preferences, so the static helpers can
 * read it without a service instance. The last loaded or expanded playlist is kept in a static
 * field that other components can read or replace. A CANCEL request is handled in onStartCommand
 * on the main thread, so it reaches a load or expansion that is already running rather than
 * waiting behind it.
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

public class Radio111164_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX      = "com.fenvanix.washingtonusa.Radio111164.PlaylistManager.";
	private static final String PREFS_NAME         = "com.fenvanix.washingtonusa.Radio111164.PlaylistManager";
	private static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID      = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS           = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public  static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
	
	/**
	 * Volatile because it is written on the worker thread and read on the main thread by
	 * onDestroy; it is also copied into every error and not-loaded broadcast.
	 */
	private volatile PlaylistStatus           status          = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the current job are kept in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader      storage;
	private volatile Playlist.PlaylistExpander     expander;
	private volatile boolean                  cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance, which is created per batch of
	 * requests.
	 */
	private static Playlist        currentPlaylist;
	
	public Radio111164_PlaylistManager()
	{
		super("Radio111164_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is left alone when the service stops, but any pending or running load or
	 * expansion is marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		Playlist.PlaylistLoader lStorage = storage;
		if(status != PlaylistStatus.SAVING && lStorage != null && (lStorage.isPending() || lStorage.isRunning()))
			lStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		Playlist.PlaylistExpander lExpander = expander;
		if(lExpander != null && (lExpander.isPending() || lExpander.isRunning()))
        	lExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so cancellation takes effect at once
	 * instead of after the current job finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Stays set for the rest of this instance, so later LOAD and EXPAND requests that
				// reach the checks in onHandleIntent report as cancelled.
				cancelled = true;
				Playlist.PlaylistLoader lStorage = storage;
				if(lStorage != null)
					lStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				Playlist.PlaylistExpander lExpander = expander;
				if(lExpander != null)
					lExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String  filename    = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day; createLoadIntent always passes 0, which
				// turns the staleness check off.
				long    maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist    = loadPlaylist(filename, maxAge);
					// A cancelled loader makes loadPlaylist return null without changing the
					// status, so this check is what turns a cancelled load into CANCELLED_LOADING
					// instead of a not-loaded broadcast.
					if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								final Intent bIntent = new Intent();
								bIntent.setAction(BROADCAST_LOADED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bIntent.putExtra(EXTRA_FILENAME,    filename);
								bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bIntent);
							}
						}
						else // Playlist not loaded: the status tells whether the file was missing, too old or unreadable
						{
							final Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newpl     = null;
				Playlist playlist  = currentPlaylist;
				if(playlist != null)
				{
					String pid             = playlist.id;
					// Resource ids for the string arrays that are merged into the playlist; each
					// defaults to 0 when the extra is absent.
					int    expandFid 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int    expandTid 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int    expandDid 			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int    expandTrid 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename        = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean save           = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							String[] files_pre        = null;
							String[] titles_pre       = null;
							String[] descriptions_pre = null;
							String[] trackTypes_pre   = null;
							// The expander starts from the current playlist's id, name, titles,
							// descriptions and files, so build returns a new playlist rather than
							// changing the current one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null)
							{
								files_pre        = res.getStringArray(expandFid);
								titles_pre       = res.getStringArray(expandTid);
								descriptions_pre = res.getStringArray(expandDid);
								trackTypes_pre   = res.getStringArray(expandTrid);
								expander.name = playlist.name;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.files = playlist.files;
			            		newpl = expander.expand(files_pre, titles_pre, descriptions_pre, trackTypes_pre).build();
							}
						}
					}
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else if(newpl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before listeners receive the
						// broadcast, and the broadcast carries only the id, which they can resolve
						// through getCurrentPlaylist.
						AudioService.onPlaylistExpanded(newpl);
						if(newpl != null)
						{
							final Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newpl;
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
							broadcaster.sendBroadcast(bIntent);
						}
						if(save)
							savePlaylist(newpl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current at the moment the request is handled, even if
				// an earlier EXPAND in the queue replaced it.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename    = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))// cancelling is handled in onStartCommand
			{
			}
		}
	}
	
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio111164_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the value that setStatus stored as an enum name, and returns UNKNOWN when no status
	 * has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Expansion counts as loading here, so callers wait for both phases.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The in-memory field and the preference are both updated; commit writes synchronously, so a
	 * getStatus call made right after a broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; every failure, including invalid input
	 * or an IOException, falls through to ERROR_SAVING and an error broadcast, and only a
	 * successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null)
				return;
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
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
	
	/**
	 * Returns null and leaves a status that explains why: NOT_FOUND, ERROR_LOADING or STALE; a
	 * cancelled load returns null and keeps the LOADING status. On success the status becomes
	 * FRESH and AudioService is notified.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage == null)
			return null;
		try
		{
			// The time is taken before the load, so slow reads do not push a file past the age
			// limit.
			long start = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load returns null without changing the status; a failed load sets ERROR_LOADING.
			if(storage.isCancelled())
				return null;
			if(storage.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with maxage 86400000 and a saved timestamp 90000000 ms before start, diff
			// is 90000000, which exceeds maxage, so the result is STALE; a timestamp after start
			// gives a negative diff and is also STALE.
			long diff = start - storage.timestamp;
			if(maxage > 0 && (diff < 0 || diff > maxage))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = storage.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The current status name is always included, while the filename and playlist id are added
	 * only when they are known, so receivers must allow for either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
