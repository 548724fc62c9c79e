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
 * A background service which loads, expands and saves Playlist objects.
 * <p>
 * The service performs its work on a separate thread and reports results
 * through local broadcasts. Its current status is also stored in shared
 * preferences.
 */
public class Radio111176_PlaylistManager extends IntentService {
	
	//////////////////////////////////////////
	//
	// INTENT CONSTANTS
	//
   
    // INTENTS SENT TO THIS SERVICE //////////////////
	
    // loads a Playlist from a file
    // Intent Extra: FILENAME=(file name string)
    // Optional: MAX_AGE_MILLISECS=(long), zero or less turns age checking off
    public static final String ACTION_PLAYLIST_LOAD_REQUESTED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.LOAD";
    
    // Instructs the service to expand the currently shared Playlist object
    // Intent Extras:
    // SAVE_AFTER_EXPANDING=(boolean) - if true, the result is saved to FILENAME
    // FILES_RES_ID=(string array res id)
    // TITLES_RES_ID=(string array res id)
    // DESCRIPTIONS_RES_ID=(string array res id)
    // TRACK_TYPES_RES_ID=(string array res id)
    public static final String ACTION_PLAYLIST_EXPAND_REQUESTED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.EXPAND";
    
    // saves the currently shared Playlist object to a file
    // Intent Extra: FILENAME=(file name string)
    public static final String ACTION_PLAYLIST_SAVE_REQUESTED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.SAVE";

    // cancels background loading, expanding, and/or saving
    public static final String ACTION_PLAYLIST_OPERATION_CANCEL_REQUESTED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.CANCEL";
    
    
    // INTENTS BROADCAST BY THIS SERVICE /////////////
    // -- passes FILENAME and PLAYLIST_ID to broadcast receivers
    public static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // -- passes STATUS and FILENAME (from load request Intent extra) to broadcast receivers
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // when expanding has completed
    // -- passes PLAYLIST_ID to broadcast receivers
    public static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    // when the shared Playlist has been saved
    // -- passes FILENAME to broadcast receivers
    public static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // -- passes STATUS, and FILENAME and/or PLAYLIST_ID if known, to broadcast receivers
    public static final String ACTION_PLAYLIST_OPERATION_ERROR = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.ERROR";
    

	//////////////////////////////////////////
	//
	// CONSTANT STRINGS
	//
	
    static final String PARAM_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    static final String PARAM_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PARAM_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
    static final String PARAM_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
    static final String PARAM_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    static final String PARAM_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.fenvanix.washingtonusa.Radio111176.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
	
	//////////////////////////////////////////
	//
	// METHODS
	//
	public Radio111176_PlaylistManager() {
		// The name given to IntentService names its worker thread, and all intents are handled one
		// at a time on that thread.
		super("Radio111176_PlaylistManager");
		
        // Only the in-memory field starts as UNKNOWN; the status kept in shared preferences is
        // left as it is until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
	}

    // returns an Intent to load the specified file
    static Intent createLoadIntent(Context context, String uri) {
        Intent intent = new Intent(
				ACTION_PLAYLIST_LOAD_REQUESTED, null, 
				context, Radio111176_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, uri);
		// Zero turns the age check off, so intents built here accept a cached file of any age
		// instead of the one-day default used when the extra is absent.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
	
	private Playlist loadPlaylist(String uri, long maxAgeMilliseconds) {
        Playlist result = null;
        // A new loader is made for each call, and the field keeps it so onDestroy and
        // onStartCommand can cancel it from another thread.
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                // track time for load
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, uri);
                
                // A cancelled loader returns null without changing the status here;
                // onHandleIntent checks for cancellation next.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    result = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check for age of cached file, and throw out if too old
                    // -- check is turned off by passing zero or less
                    long fileAge = currentTime - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    // Example: with a one-day limit of 86400000 ms, a file stamped 90000000 ms ago
                    // is STALE and result stays null.
                    if(maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
	

    // reads the current file status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is private mode. This name must match the one setStatus writes to.
        SharedPreferences p = context.getSharedPreferences(SHARED_PREFS_NAME,0);
        if(p != null) {
            if(p.contains(PLAYLIST_STATUS)) {
                // Status is stored by enum constant name, so renaming a PlaylistStatus constant
                // makes valueOf reject values stored earlier.
                result = PlaylistStatus.valueOf(p.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
    	// This is the same prefix as the ACTION_ constants. The PARAM_ extra keys use a different
    	// prefix without Radio111176.
    	return "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.";
    }

	static void setSharedPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance, and it is what the
		// SAVE and EXPAND actions work on.
		sharedPlaylist = playlist;
	}
	
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if(pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(pl);
            if (playlistStore == null) {
                return;
            }
            try {
                // param1 is our Context
                playlistStore.save(this, filename);

                // This is reached only when save returned without throwing. The early return keeps
                // a success from falling into the error path.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is the shared end for every failure. The filename may be null here, and then the
        // error broadcast carries no FILENAME.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // sets class and shared prefs when status changes
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = this.getSharedPreferences(SHARED_PREFS_NAME,0);
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString(PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                e.commit();
            }
        }
    }
    
    private void broadcastError(String inFilename, String inId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_OPERATION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so callers must call setStatus before this to report the
        // right cause.
        broadcast.putExtra(PARAM_STATUS, status.name());
        if(inFilename != null) broadcast.putExtra(PARAM_FILENAME, inFilename);
        if(inId != null) broadcast.putExtra(PARAM_PLAYLIST_ID, inId);
        broadcastManager.sendBroadcast(broadcast);        
    }

	// returns the static shared Playlist object
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	
	// status checks based on the status stored in shared preferences
    static boolean isExpanding(ContextWrapper context){
        // These read shared preferences, not the field, so they work from any context without a
        // reference to the service.
        return (Radio111176_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Radio111176_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Radio111176_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
        // This must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
	}

	@Override
	public void onDestroy() {
        // if loading or querying, kill thread
        if((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if(playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// called on the IntentService worker thread,
		// not on the thread associated with the Service lifecycle

		if (intent != null) {
			Resources res = null;
			
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD_REQUESTED.equals(action)) {
                // This is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
				// load the specified file (note this gets called once for each Intent)
				String uri = intent.getStringExtra(PARAM_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				// A missing or empty FILENAME is reported as ERROR_LOADING and the loader is never
				// created.
				if(uri != null && !"".equals(uri)) {
					newPlaylist = loadPlaylist(uri, maxAgeMilliseconds);
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(uri, null);
                    return;
				}

                // Cancellation is checked after loading, so a playlist read before a cancel is not
                // broadcast. The expander flag counts too, because one cancel request stops both.
                boolean isTerminated = (cancelled || ((playlistStore != null) && playlistStore.isCancelled()));
                if(!isTerminated) {
                    isTerminated = ((playlistExpander != null) && playlistExpander.isCancelled());
                }
                if(isTerminated) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(uri, null);
                    return;
                }				

				if (newPlaylist != null) {
	                if(newPlaylist != null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // This is set before the broadcast so receivers that call
	                    // getSharedPlaylist get the new playlist.
	                    sharedPlaylist = newPlaylist;
	                    broadcast.putExtra(PARAM_FILENAME, uri);
	                    broadcast.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
				} else {
	                Intent broadcast = new Intent();
	                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                // STATUS tells receivers why, for example STALE or NOT_FOUND as set by
	                // loadPlaylist.
	                broadcast.putExtra(PARAM_STATUS, status.name());
	                broadcast.putExtra(PARAM_FILENAME, uri);
	                broadcastManager.sendBroadcast(broadcast);
				}

            } else if (ACTION_PLAYLIST_EXPAND_REQUESTED.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// The currently shared Playlist object is read and expanded
            	// from the resource arrays
                Playlist playlistToExpand = sharedPlaylist;
                if(playlistToExpand != null) {
                    // The id is kept so error broadcasts can still name the playlist after
                    // expanding.
                    String playlistId = playlistToExpand.id; // hold the current ID for error tracking, if any
						        		
                	// Each id defaults to 0 when absent. getStringArray throws
                	// Resources.NotFoundException for an id that is not a string array, so all
                	// four extras are required.
                	int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                	
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);

                    // Saving needs both the flag and a non-empty FILENAME. savePlaylist also
                    // rejects a null name.
                    boolean isOkToSaveNewFile = !"".equals(filename)
                                    && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    
                    // stays null if we can't retrieve a new Playlist object
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion started skips the work entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // we should have resources
                        if(playlistToExpand != null) {
                            res = this.getResources();
                            if(res != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if(playlistExpander != null) {
                                	String files[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String trackTypes[] = res.getStringArray(trackTypesResId);
									
									// copy the playlist's properties over to the expander
									Playlist.PlaylistExpander expander = playlistExpander;
									// The expander is built from the id and title only, so the
									// rest of the metadata is copied over before expand.
									expander.descriptions = playlistToExpand.descriptions;
									expander.files = playlistToExpand.files;
									expander.titles = playlistToExpand.titles;
									expander.trackTypes = playlistToExpand.trackTypes;
									
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }       

                    // A cancel during expansion wins over any result, so a partly expanded
                    // playlist is never shared or saved.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // after we have expanded  - replace the references to the current Playlist
                        if(expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before the broadcast so receivers reading
                            // getSharedPlaylist see the expanded playlist.
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);

                        }

                        // Saving happens only after the expanded broadcast. A save failure reports
                        // ERROR_SAVING, but the expanded playlist stays shared.
                        if(isOkToSaveNewFile) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_PLAYLIST_SAVE_REQUESTED.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_PLAYLIST_OPERATION_CANCEL_REQUESTED.equals(action)) {
                // cancelling is handled in onStartCommand
            }


		}
	}
	
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// the shared Playlist instance
	private static Playlist sharedPlaylist;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAYLIST_OPERATION_CANCEL_REQUESTED.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so the flag reaches a
            // worker still busy with an earlier intent. volatile makes the write visible there.
            cancelled = true;
            // if loading or querying, kill thread
            if((playlistStore != null)) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if((playlistExpander != null)) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
