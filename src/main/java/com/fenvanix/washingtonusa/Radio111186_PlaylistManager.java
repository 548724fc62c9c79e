/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The most recently loaded or expanded
 * playlist lives in the static pl, which the static accessors share with the rest of the process.
 * ACTION_EXPAND and ACTION_SAVE both work on pl, so a load or setPlaylist must come first. Each
 * status change is written to SharedPreferences so other components can poll it through getStatus
 * and the is* helpers. Cancel requests are handled in onStartCommand on the main thread and set
 * flags that the worker checks.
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
 * An {@link IntentService} subclass for managing Playlists in a
 * background thread.
 * 
 */
public class Radio111186_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names; the extras use EXTRA_PREFIX instead, which does not
	 * include the class segment.
	 */
	private static final String PKG = "com.fenvanix.washingtonusa.Radio111186.PlaylistManager.";
	/**
	 * SharedPreferences file holding the status that setStatus writes and getStatus reads, usable
	 * from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111186.PlaylistManager";

	// Intent actions
	public static final String ACTION_LOAD = PKG + "action.LOAD";
	public static final String ACTION_CANCEL = PKG + "action.CANCEL";
	public static final String ACTION_SAVE = PKG + "action.SAVE";
	public static final String ACTION_EXPAND = PKG + "action.EXPAND";

	// Intent extras
	public static final String EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager.extra";
	/**
	 * Maximum age in milliseconds for a loaded file; it defaults to 86400000 (one day) when
	 * absent, and a value of zero or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource ids of string arrays read by ACTION_EXPAND; each defaults to
	 * 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * When true, the expanded playlist is then saved under EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	// Broadcast actions
	public static final String BROADCAST_PREFIX = PKG + "broadcast";
	/**
	 * All broadcasts carry CATEGORY_DEFAULT; LOADED carries filename and id, SAVED the filename,
	 * and EXPANDED the new id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist; EXTRA_STATUS tells why, for example STALE or
	 * NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	/**
	 * Carries the current status plus whichever of filename and playlist id is known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	// Extras attached to broadcast actions 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

	/**
	 * Set in onCreate; sending through it means only receivers in this process get the broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	// The Playlist that was most recently loaded or expanded
	private static Playlist pl = null;
	/**
	 * Key under which setStatus stores the enum constant's name.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and never reset within this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and expander currently in use, kept so the main thread can cancel them from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader ldr;
	private volatile Playlist.PlaylistExpander ex;

	public Radio111186_PlaylistManager()
	{
		super("Radio111186_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);			// Get instance of broadcast manager
	}		

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the file is read, so pollers see it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					
					// Three cancel sources are checked: the service flag, the loader, and any
					// expander left from an earlier expand.
					if (!cancelled && (ldr == null || !ldr.isCancelled()) && (ex == null || !ex.isCancelled()))
					{
						if (loaded != null)
						{
							if (loaded != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// pl is replaced before the broadcast, so a receiver calling
								// getPlaylist gets the new playlist.
								pl = loaded;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// loadPlaylist returned null, so status holds the reason it recorded.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on the shared pl; when it is null the result is ERROR_EXPANDING
				// with no ids attached.
				Playlist origPl = null;
				Playlist newPl = null;
				setStatus(PlaylistStatus.EXPANDING);
				origPl = pl;
				if (origPl != null)
				{
						final String playlistId = origPl.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename still passes this test; savePlaylist then rejects it
						// with ERROR_SAVING.
						final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
							return;
						}
						else if (origPl != null)
						{
							// Expand the Playlist
							final Resources res = getResources();
							if (res != null)
							{
								// The expander takes the original's id and name, and its track
								// arrays are copied from the original before expand is given the
								// arrays from resources.
								ex = new Playlist.PlaylistExpander(origPl.id, origPl.name);
								
								if (ex != null)
								{
									String[] fileNames = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									// Each of the four ids must name a string array, because
									// getStringArray throws Resources.NotFoundException otherwise,
									// including for the default 0.
									fileNames = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descsResId);
									trackTypes = res.getStringArray(tracksResId);

									ex.trackTypes = origPl.trackTypes;
									ex.titles = origPl.titles;
									ex.descriptions = origPl.descriptions;
									ex.files = origPl.files;
									newPl = ex.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
						// The expander may have been cancelled from onStartCommand while expand
						// was running.
						if (ex != null && ex.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
						else
						{
							if (newPl != null)
							{
								setStatus(PlaylistStatus.EXPANDED);

								// AudioService receives the expanded playlist before pl is
								// replaced and the expanded broadcast goes out.
								com.fenvanix.washingtonusa.AudioService.onPlaylistExpanded(newPl);
								
								if (newPl != null)
								{
									final Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									pl = newPl;
									broadcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
									broadcastManager.sendBroadcast(broadcast);
								}

								if (save)
								{
									savePlaylist(newPl, filename);
								}
							}
							else
							{
								// Reached when build returned null or no resources were available.
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								sendErrorBroadcast(null, playlistId);
							}
						}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever pl holds now; a null pl or an empty filename ends in
				// ERROR_SAVING.
				Playlist origPl = null;
				setStatus(PlaylistStatus.SAVING);
				origPl = pl;
				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					savePlaylist(origPl, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation already happened in onStartCommand before this intent was queued.
				;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (ldr != null)
			{
				// The loader is cancelled by setting its state directly.
				ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (ex != null)
			{
				ex.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading/expanding before destroying this Service
		if (status != PlaylistStatus.SAVING && ldr != null && (ldr.isRunning() || ldr.isRunning()))
		{
			// A loader is left alone while status is SAVING, because savePlaylist reuses ldr for
			// writing.
			ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (ex != null && (ex.isPending() || ex.isRunning()))
		{
			ex.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise it
	 * returns null and records the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		ldr = new Playlist.PlaylistLoader();
		
		if (ldr != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				ldr.load(this, filename);
				
				// A cancelled load that did not fail keeps status LOADING and returns null.
				if (!ldr.isCancelled() && !ldr.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
					// age is 3600000 and the playlist is fresh; a timestamp in the future makes
					// age negative, which counts as stale.
					final long age = (now - ldr.timestamp);
					
					if (maxAgeMillis <= 0L
						|| (age >= 0L && age <= maxAgeMillis))
					{
						// Convert Loader into Playlist
						playlist = ldr.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before pl is replaced and LOADED is
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (ldr.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				// Any other IOException is printed and recorded as ERROR_LOADING.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Keeps the status in memory for broadcasts and persists it for other components.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// it returns sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist plyl, final String filename)
	{
		if (plyl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist performs the write; it replaces ldr, which
			// onDestroy guards through the SAVING status.
			ldr = new Playlist.PlaylistLoader(plyl);
			
			if (ldr == null)
			{
				return;
			}
			try
			{
				ldr.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error path below.
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * EXTRA_STATUS is always sent; the filename and id are added only when not null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Intent newLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio111186_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so any readable file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix()
	{
		return PKG;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper plmMgr)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr = null;
		
		SharedPreferences prefs = plmMgr.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
			else
			{
				statusStr = null;
			}
		}
		else
		{
			statusStr = null;
		}

		return status;
	}

	/**
	 * pl is static, so it is shared by every instance of this service in the process.
	 */
	static void setPlaylist(final Playlist plyl)
	{
		pl = plyl;
	}

	static Playlist getPlaylist()
	{
		return pl;
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isExpanding(final ContextWrapper plmMgr)
	{
		final PlaylistStatus status = getStatus(plmMgr);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper plmMgr)
	{
		final PlaylistStatus status = getStatus(plmMgr);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper plmMgr)
	{
		final PlaylistStatus status = getStatus(plmMgr);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
