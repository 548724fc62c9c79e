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
 * A <code>Radio111175_PlaylistManager</code> is a background Service that loads,
 * expands and saves Playlists asynchronously.
 */
public class Radio111175_PlaylistManager extends IntentService {

	// The current playlist
	private static Playlist currentPlaylist;
	// The last status the Radio111175_PlaylistManager reported
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The object that loads and saves Playlists
	private volatile PlaylistLoader loader;
	// The object that expands Playlists
	private volatile PlaylistExpander expander;
	// True if cancelling was requested
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Instantiates a new Radio111175_PlaylistManager.
	 */
	public Radio111175_PlaylistManager() {
		// The name is given to IntentService for its worker thread.
		super(Radio111175_PlaylistManager.class.getSimpleName());
	}

	/**
	 * @param context the Context from which the Intent will eventually be sent
	 * @param filename the name of the XML file holding the Playlist 
	 * @return the Intent that may be sent to <code>startService()</code> to load a Playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				"com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Radio111175_PlaylistManager.class);
		
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. If this extra is absent,
		// onHandleIntent uses its 24-hour default instead.
		i.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}

	/**
	 * Loads the Playlist from a serialized, XML file.
	 * @param filename the name of the XML file
	 * @param maxAgeMillis the maximum age of the file; not checked if not positive
	 * @return the Playlist or <code>null</code> if we couldn't load it
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMillis) {
		
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		
		if (this.loader != null) {
			// The FileNotFoundException catch must stay before the IOException catch because it is
			// a subclass; otherwise it would not compile.
			try {
				// Taken before load() so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				// Check if we can load this XML file
				this.loader.load(this, filename);
				// If we were cancelled, we'll be in a different state
				if (this.loader.isCancelled()) return null;
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Is this file too old?
				long age = now - this.loader.timestamp;
				// A negative age means the timestamp is later than now, and that counts as stale
				// too. Example: with a max of 86400000 ms (24 h), a file saved 90000000 ms ago is
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Everything is ready; give the caller the Playlist object
				playlist = this.loader.getPlaylist(this);
				// FRESH is stored before AudioService is notified.
				this.setStatus(PlaylistStatus.FRESH);

				// Notify the AudioService that the main Playlist is changing
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				
				// If we couldn't find the file, report an error
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				// If we couldn't read the file, report an error
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns the last saved Playlist status, which works across 
	 * different Android processes.
	 * @param contextWrapper the context wrapper from which to get the 
	 * shared preferences
	 * @return the last status
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE. The file name and the "STATUS" key must match setStatus.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.fenvanix.washingtonusa.Radio111175.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			// The stored value is an enum name. valueOf throws IllegalArgumentException if it is
			// not a current PlaylistStatus constant, for example after a rename.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return the base name for all Actions
	 */
	public static String getActionPrefix() {
		// Every action string in this class starts with this prefix.
		return "com.fenvanix.washingtonusa.Radio111175.PlaylistManager.";
	}
	
	/**
	 * Static, so it is shared by every instance in this process only; it is not persisted.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Saves the Playlist to a serialized, XML file.
	 * @param playlist the Playlist to save
	 * @param filename the name of the XML file
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		
		// A null or empty file name, or no playlist, is reported as ERROR_SAVING. The error
		// broadcast then leaves out a null file name.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running so the write can finish.
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null) return;

		try {
			// Save the XML file
			this.loader.save(this, filename);
			// Everything is ready; notify the caller that we're done
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(intent);
			// Returning here means the error path below is reached only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Stores the status, also in the shared preferences.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds broadcastError and onDestroy. commit() writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences settings = 
			this.getSharedPreferences(
					"com.fenvanix.washingtonusa.Radio111175.PlaylistManager", 
					0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 * @param filename the file name to send along, if any
	 * @param playlistId the Playlist id to send along, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, because this sends whatever status is current.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Determines if the Radio111175_PlaylistManager is actively expanding a Playlist.
	 * @param contextWrapper the context wrapper from which to get the 
	 * shared preferences
	 * @return {@code true} if the expander is running; {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = Radio111175_PlaylistManager.readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determines if the Radio111175_PlaylistManager is actively loading a Playlist.
	 * @param contextWrapper the context wrapper from which to get the 
	 * shared preferences
	 * @return {@code true} if the loader is running; {@code false} otherwise
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = Radio111175_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING counts as loading, and in isSaving it also counts as saving.
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determines if the Radio111175_PlaylistManager is actively saving a Playlist.
	 * @param contextWrapper the context wrapper from which to get the 
	 * shared preferences
	 * @return {@code true} if the loader is running; {@code false} otherwise
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = Radio111175_PlaylistManager.readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Use this object to send broadcasts
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Cancel any loader in progress, unless it is saving
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending()
					|| this.loader.isRunning()) {
					
					this.loader.state = LoaderState.CANCELLED;
				}
			}
		}

		// Cancel any expander in progress
		if (this.expander != null) {
			if (this.expander.isPending()
				|| this.expander.isRunning()) {

				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set before the file name is validated, so isLoading reports true from this point
				// on.
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
				// 86400000 ms = 24 × 60 × 60 × 1000, one day. It is used only when the extra is
				// absent; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(
						"com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// Is the filename valid?
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// The cancel flags may have been set from the main thread during the load, which
				// is why those fields are volatile.
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

				// If we were cancelled, we'll be in a different state
				if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
					
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Everything is ready; notify the caller that we're done
					if (playlist != null) {
						
						// Update the current Playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						Radio111175_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works only on the playlist stored by an earlier LOAD or EXPAND. Without
				// one it reports ERROR_EXPANDING with no id.
				final Playlist playlist = Radio111175_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					
					playlistId = playlist.id;

					// An absent extra gives 0, which is not a valid resource id; getStringArray
					// would then throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
					// Saves only when the flag is set and the file name is not "". A null file
					// name still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (
							"".equals(filename) ? false : 
								intent.getBooleanExtra(
									"com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false));

					final Playlist expandedPlaylist;
					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String)null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new PlaylistExpander(
									playlist.id, 
									playlist.name);
							
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
					
								// The expander is built with only the id and title, so the
								// remaining metadata is copied over from the source playlist.
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.trackTypes = playlist.trackTypes;
								
								expandedPlaylist = this.expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							} else {
								
								// The expander didn't exist
								expandedPlaylist = null;
							}
						} else {
							
							// The resources didn't exist
							expandedPlaylist = null;
						}
					} else {
						
						// The playlist didn't exist
						expandedPlaylist = null;
					}
					
					// If we were cancelled, we'll be in a different state
					if ((this.expander != null) && this.expander.isCancelled()) {
						// Cancellation wins over any result the expander produced.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String)null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {

						// Everything is ready; notify the caller that we're done
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Update the main Playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Update the current Playlist
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, as in LOAD.
							Radio111175_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast; savePlaylist then moves
							// the status on to SAVING and SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String)null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, (String)null);
				}
				
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.SAVE".equals(action)) {

				// Saves the current playlist. savePlaylist sets SAVING again itself.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						Radio111175_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would only see this intent after
			// the running request had finished.
			if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancel this Radio111175_PlaylistManager and any loader or expander in progress
				this.cancelled = true;

				// Cancel any loader in progress
				if (this.loader != null) {
					this.loader.state = LoaderState.CANCELLED;
				}

				// Cancel any expander in progress
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Close this IntentService right away
				stopSelf();
			}
		}

		// The super call still queues the intent, including CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
