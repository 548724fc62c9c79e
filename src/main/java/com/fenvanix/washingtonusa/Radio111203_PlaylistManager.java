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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a background service thread.
 */
public class Radio111203_PlaylistManager extends IntentService {
	/** The prefix at the beginning of all PlaylistManager intent actions */
	private static final String PLAYLIST_MGR_ACTION_PREFIX = "com.fenvanix.washingtonusa.Radio111203.PlaylistManager";
	/** The prefix at the beginning of all PlaylistManager intent extras */
	private static final String PLAYLIST_MGR_EXTRA_PREFIX = "com.fenvanix.washingtonusa.PlaylistManager";
	/** Actions to save and load the playlist. */
	private static final String PLAYLIST_ACTION_LOAD =
			PLAYLIST_MGR_ACTION_PREFIX + ".action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE =
			PLAYLIST_MGR_ACTION_PREFIX + ".action.SAVE";
	private static final String PLAYLIST_ACTION_EXPAND =
			PLAYLIST_MGR_ACTION_PREFIX + ".action.EXPAND";
	private static final String PLAYLIST_ACTION_CANCEL =
			PLAYLIST_MGR_ACTION_PREFIX + ".action.CANCEL";
	/** Extra for loading or saving the playlist. */
	private static final String EXTRA_FILENAME =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.FILENAME";
	/** Extra for expanding the playlist. */
	private static final String EXTRA_FILES_RES_ID =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/** Local Broadcast messages to save and load the playlist. */
	private static final String PLAYLIST_BROADCAST_LOADED =
			PLAYLIST_MGR_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED =
			PLAYLIST_MGR_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_EXPANDED =
			PLAYLIST_MGR_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_SAVED =
			PLAYLIST_MGR_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_ERROR =
			PLAYLIST_MGR_ACTION_PREFIX + ".broadcast.ERROR";
	/** Extras for the various messages. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			PLAYLIST_MGR_EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * these objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This is static, so the playlist outlives the service instance; EXPAND and SAVE work on
	 * whatever the last LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * This is the in-memory copy read by broadcastError and onDestroy; setStatus also persists it
     * for the static getters.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Radio111203_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Radio111203_PlaylistManager");
	}
	
    /**
     * Gets the prefix of all actions.
     */
    public static String getActionPrefix()
    {
    	// The trailing dot is included, and both action and broadcast names start with this
    	// string, so callers can match either by prefix.
    	return PLAYLIST_MGR_ACTION_PREFIX + ".";
    }

    /** Creates an intent to load a playlist */
    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Radio111203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check in loadPlaylist off; without this extra, onHandleIntent falls
		// back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
	 * Loads the playlist from a file on the storage device.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Age is measured from when loading began, so a slow read does not push a file
				// past the limit.
				final long startTimeMillisecs = System.currentTimeMillis();
				// Read and parse the entire file
				this.playlistLoader.load(this, filename);
				// A cancelled load sets no status here and a failed one sets ERROR_LOADING; null is
				// returned.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// Finished loading, build the playlist VO
					final long ageMillisecs = startTimeMillisecs - this.playlistLoader.timestamp;
					// A limit of zero or less accepts any age. Otherwise a negative age (modified
					// in the future) or one above the limit is STALE; e.g. with 86,400,000 ms, a
					// file modified 25 hours earlier yields no playlist.
					if (maxAgeMillisecs <= 0l || (ageMillisecs >= 0l && ageMillisecs <= maxAgeMillisecs)) {
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before the LOADED broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				// A missing file gets its own status, which reaches receivers in the NOT_LOADED
				// status extra.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Gets the last status of the PlaylistManager.
     * @return The last known status of the manager.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status lives in preferences named after the action prefix, so any Context can read it
        // while the worker thread updates it.
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws if the stored name matches no PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Gets whether the PlaylistManager is currently expanding the playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets whether the PlaylistManager is currently loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets the current playlist (the one currently held by the manager).
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist (the one currently held by the manager).
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets whether the PlaylistManager is currently saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
	 * Saves the playlist to a file on the storage device.
	 */
	private void savePlaylist(final Playlist playlistArg, final String filenameArg) {
		boolean saveOK = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if (playlistArg != null && filenameArg != null && !"".equals(filenameArg)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Set up the loader 
			this.playlistLoader = new Playlist.PlaylistLoader(playlistArg);
			if (this.playlistLoader != null) {
				try {
					// Write the file
					this.playlistLoader.save(this, filenameArg);
					// SAVED is persisted before the broadcast, so receivers calling getStatus
					// already see it.
					this.setStatus(PlaylistStatus.SAVED);
					saveOK = true;
					// Broadcast the event to registered receivers
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filenameArg);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (final IOException e) {
                    e.printStackTrace();
				}
			}
		}
		// An IOException also ends here, sending ERROR with the filename but no playlist id.
		if (!saveOK) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
	        this.broadcastError(filenameArg, null);
		}
	}
    
    /**
     * Saves the status of the PlaylistManager to the preferences.
     */
    private void setStatus(final PlaylistStatus statusArg) {
        this.status = statusArg;
        // commit writes synchronously, so the status is stored before any broadcast that follows.
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
		        ed.putString("STATUS", statusArg.name());
		        ed.commit();
	        }
        }
    }

    /**
     * Broadcasts an error message to registered receivers.
     */
    private void broadcastError(final String filenameArg, final String playlistIdArg) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the in-memory status, so callers set the status first for the broadcast to
        // carry the right cause.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameArg != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filenameArg);
        if (playlistIdArg != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdArg);
		this.broadcaster.sendBroadcast(broadcastIntent);
    }
	
	@Override
    public void onCreate() {
		super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is always set when a
        // handler sends.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the load, expand and save actions in the background thread.
     */
    @Override
    protected void onHandleIntent(final Intent playlistMgrIntent) {
        if (playlistMgrIntent != null) {
            final String action = playlistMgrIntent.getAction();
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
    			this.setStatus(PlaylistStatus.LOADING);
                final String filename = playlistMgrIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (24*60*60*1000 = 86,400,000 ms) are
                // rejected; createLoadIntent sends 0 to lift the limit.
                final long maxAgeMillisecs = playlistMgrIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                	// A CANCEL handled in onStartCommand during the load sets one of these flags
                	// and suppresses both the LOADED and NOT_LOADED broadcasts.
                	if (!this.cancelled && (playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                	        if (playlist != null) {
                				final Intent broadcastIntent = new Intent();
                				broadcastIntent.setAction(PLAYLIST_BROADCAST_LOADED);
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The static playlist is replaced only on a successful load,
                				// before receivers are told.
                				Radio111203_PlaylistManager.currentPlaylist = playlist;
                		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				this.broadcaster.sendBroadcast(broadcastIntent);
                	        }
                        }
                        else {
            				final Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                	}
                	else {
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            	        this.broadcastError(filename, null);
                	}
                }
                else {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        	        this.broadcastError(filename, null);
                }
            }
            else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
    			this.setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the statically held playlist, which a prior LOAD or EXPAND
            	// stored.
            	final Playlist curPlaylist = Radio111203_PlaylistManager.currentPlaylist;
    			String loadedPlaylistId = null;
    			if (curPlaylist != null) {
    				loadedPlaylistId = curPlaylist.id;
                	// All four array ids must be supplied; the default 0 is not a valid resource
                	// id, and getStringArray throws for it.
                	final int filesResId = playlistMgrIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = playlistMgrIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descrResId = playlistMgrIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int typesResId = playlistMgrIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String savePlaylistFilename = playlistMgrIntent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs both the flag and a filename; a null filename passes this test,
                	// and savePlaylist then reports ERROR_SAVING.
                	final boolean savePlaylist = !"".equals(savePlaylistFilename) && playlistMgrIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
        			if (this.cancelled) {
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		        this.broadcastError(null, curPlaylist.id);
        				return;
        			}
        			else if (curPlaylist != null) {
            			final Resources res = this.getResources();
            			if (res != null) {
	                		// The expander starts from the loaded playlist's id, name, titles,
	                		// descriptions and track types before the arrays are added.
	                		this.playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
	                		if (this.playlistExpander != null) {
	                			final String[] files = res.getStringArray(filesResId);
	                			final String[] titles = res.getStringArray(titlesResId);
	                			final String[] descriptions = res.getStringArray(descrResId);
	                			final String[] trackTypes = res.getStringArray(typesResId);
	                			playlistExpander.name = curPlaylist.name;
	                			playlistExpander.titles = curPlaylist.titles;
	                			playlistExpander.descriptions = curPlaylist.descriptions;
	                			playlistExpander.trackTypes = curPlaylist.trackTypes;
	                			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                		}
            			}
        			}
                	// After expansion...
        			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, loadedPlaylistId);
        			}
        			else if (playlist != null) {
        				this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
        				
                        if (playlist != null) {
                	        // broadcast the expanded playlist via a local broadcast
                			final Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			Radio111203_PlaylistManager.currentPlaylist = playlist;
                	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        if (savePlaylist) {
                            // The save runs after the EXPANDED broadcast, so a save failure
                            // arrives as a separate ERROR broadcast.
                            this.savePlaylist(playlist, savePlaylistFilename);
                        }
        			}
        			else {
        				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		        this.broadcastError(null, loadedPlaylistId);
        			}
    			}
    			else {
    				// With no loaded playlist, the error carries neither a filename nor an id.
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    		        this.broadcastError(null, null);
    			}
            }
            else if (PLAYLIST_ACTION_SAVE.equals(action)) {
    			// savePlaylist writes the static playlist; if that is null, the result is
    			// ERROR_SAVING.
    			this.setStatus(PlaylistStatus.SAVING);
        		this.savePlaylist(Radio111203_PlaylistManager.currentPlaylist, playlistMgrIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called by the OS to request the service be started.
     */
    @Override
    public int onStartCommand(final Intent playlistMgrIntent, final int flags, final int startId) {
        if (playlistMgrIntent != null) {
            final String action = playlistMgrIntent.getAction();
            if (PLAYLIST_ACTION_CANCEL.equals(action)) {
    			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
    			// reaches work already running on the worker thread.
    			this.cancelled = true;
    			if (this.playlistLoader != null) {
    				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.playlistExpander != null) {
    				this.playlistExpander.cancel();
    			}
    			this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(playlistMgrIntent, flags, startId);
    }

    /**
     * Called by the OS when the service is being torn down.
     */
    @Override
    public void onDestroy() {
    	// Check the status of playlist loading and expanding,
    	// if in progress or not completed, then cancel the thread readers
    	// Do not cancel if saving
    	if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
    		this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// An expander that has already finished is cancelled here too, not just a running one.
    	if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
}
