package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111189_PlaylistManager extends IntentService {

  /** The prefix to all broadcast actions broadcast by the PlaylistManager. */
  private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

  /** The prefix to all extras used by the PlaylistManager. */
  private static final String BROADCAST_EXTRA_PREFIX =
      "com.fenvanix.washingtonusa.PlaylistManager.extra.";

  // Constants passed as extras in Intent broadcasts.
  // -------------------------------------------------------------------------
  
  /** The status of the PlaylistManager. */
  private static final String BROADCAST_EXTRA_STATUS =
      BROADCAST_EXTRA_PREFIX + "STATUS";

  /** The playlist's file path. */
  private static final String BROADCAST_EXTRA_FILENAME =
      BROADCAST_EXTRA_PREFIX + "FILENAME";

  /** The playlist's ID. */
  private static final String BROADCAST_EXTRA_PLAYLIST_ID =
      BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

  // Intent actions handled by the PlaylistManager.
  // -------------------------------------------------------------------------
  
  /**
   * ACTION_LOAD, extras: FILENAME (string), MAX_AGE_MILLISECS (long). Loads a
   * playlist from a file. Aborts and broadcasts a failure result if the file
   * cannot be loaded or if the file contents are too old (Modification time is
   * more than MAX_AGE_MILLISECS before the current system time).
   */
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";

  /**
   * ACTION_EXPAND, extras: FILES_RES_ID (int), TITLES_RES_ID (int),
   * DESCRIPTIONS_RES_ID (int), TRACK_TYPES_RES_ID (int), FILENAME (string),
   * SAVE_AFTER_EXPANDING (boolean).
   * 
   * Expands the loaded playlist with the string arrays of files, titles,
   * descriptions and track types given by the resource IDs, then optionally
   * saves the expanded playlist.
   * 
   * FILENAME is ignored unless SAVE_AFTER_EXPANDING is true. The expanded
   * playlist is saved to the file with the given name if SAVE_AFTER_EXPANDING
   * is true.
   */
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";

  /**
   * ACTION_SAVE, extra: FILENAME (string). Saves the loaded playlist to the
   * given filename; fails if no file name is provided.
   */
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  /**
   * ACTION_CANCEL. Cancels the running load or expansion and stops the
   * service.
   */
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";
  
  // Broadcasts shared with other objects.
  // -------------------------------------------------------------------------

  /**
   * Broadcast sent after a playlist is successfully saved to storage.
   * Contains the file path as an extra in the intent.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

  /**
   * Broadcast sent after a playlist is successfully loaded from storage.
   * Contains the file path and the playlist ID in the intent.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

  /**
   * Broadcast sent after a playlist is successfully expanded. Contains the
   * playlist ID in the intent.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * ACTION_BROADCAST_PLAYLIST_NOT_LOADED indicates that a playlist was not
   * loaded because of an error, a missing file or the file being stale. It
   * contains the status and the file path.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  /**
   * ACTION_BROADCAST_ERROR indicates failure or cancellation.
   * 
   * It contains an extra storing the status and may contain an extra storing
   * the file path (only on load or save) as well as an extra storing the
   * playlist ID.
   */
  private static final String ACTION_BROADCAST_ERROR =
      BROADCAST_ACTION_PREFIX + "ERROR";

  /** Sends the local broadcasts. */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /** The name of this service's worker thread. */
  private static final String THREAD_NAME =
      "Radio111189_PlaylistManager";

  /** The latest request's status. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The latest-loaded playlist. */
  private static Playlist loadedPlaylist;

  /** The latest playlist loader or saver. */
  private volatile Playlist.PlaylistLoader loader;

  /** The latest playlist expander. */
  private volatile Playlist.PlaylistExpander expander;

  /** Set to true in onStartCommand on ACTION_CANCEL, checked in onHandleIntent to abort processing. */
  private volatile boolean cancelRequested;

  /**
   * IntentService needs a public no-argument constructor; the name is used for the worker thread.
   */
  public Radio111189_PlaylistManager() {
    super(THREAD_NAME);
  }

  /**
   * Builds an intent for this service that loads a playlist from the given
   * file.
   */
  static Intent buildLoadIntent(Context target, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, target,
        Radio111189_PlaylistManager.class);
    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    // A max age of 0 turns the age check off in loadPlaylist. The 24-hour default in
    // onHandleIntent applies only when the extra is absent.
    long maxFileAgeMilliseconds = 0;
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxFileAgeMilliseconds);
    return intent;
  }

  /**
   * Returns null when the file is missing, an I/O error occurs, the file is stale, or the loader
   * is cancelled or fails after open. A cancel leaves the status unchanged, usually LOADING.
   */
  private Playlist loadPlaylist(String filePath, long maxFileAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before open, so the time spent opening does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filePath);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: modified 1000 ms ago with a limit of 86400000 is loaded. A negative age,
          // meaning a modification time in the future, counts as stale unless the limit is 0 or
          // less.
          long fileAgeMilliseconds = now - loader.timestamp;
          if (maxFileAgeMilliseconds <= 0 ||
              (fileAgeMilliseconds >= 0 &&
              fileAgeMilliseconds <= maxFileAgeMilliseconds)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the current status from persistent storage.
   * @param context Any Android Context.
   * @return Returns the persisted status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Enum.valueOf throws IllegalArgumentException for a stored name that is no PlaylistStatus
    // constant, so renaming a constant breaks status values already persisted.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences name and the "STATUS" key must match those used in setStatus.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.fenvanix.washingtonusa.Radio111189.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix() {
    return "com.fenvanix.washingtonusa.Radio111189.PlaylistManager.";
  }

  /**
   * Sets the latest-loaded playlist.
   * @param newLoadedPlaylist The newly-loaded playlist.
   */
  static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
    // The field is static, so it is shared by every service instance and caller in the process,
    // and it outlives the service.
    loadedPlaylist = newLoadedPlaylist;
  }

  private void savePlaylist(Playlist actualPlaylist, String filePath) {
    // A null playlist or a null or empty path gives ERROR_SAVING. The error broadcast carries the
    // path only when it is non-null.
    if (actualPlaylist == null || filePath == null || "".equals(filePath)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(actualPlaylist);
      if (loader == null)
        return;
      try {
        loader.save(this, filePath);
        setStatus(PlaylistStatus.SAVED);
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(bcIntent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
      }
    }
  }

  /**
   * Updates the in-memory field first, then persists it. commit() writes synchronously, so
   * readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(
        "com.fenvanix.washingtonusa.Radio111189.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null)
      return;

    SharedPreferences.Editor ed = prefs.edit();
    if (ed == null)
      return;
    
    ed.putString("STATUS", newStatus.name());
    ed.commit();
  }

  /**
   * Broadcasts an error with the current status and any extras specified.
   * @param filePath (Optional) the file path.
   * @param resourceId (Optional) the playlist ID.
   */
  private void broadcastError(String filePath, String resourceId) {
    // Reads the status field, so callers must call setStatus before this.
    Intent bcIntent = new Intent();
    bcIntent.setAction(ACTION_BROADCAST_ERROR);
    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    if (filePath != null) {
      bcIntent.putExtra(BROADCAST_EXTRA_FILENAME, filePath);
    }
    if (resourceId != null) {
      bcIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, resourceId);
    }
    broadcastManager.sendBroadcast(bcIntent);
  }

  /**
   * Returns the loaded playlist.
   * @return The loaded playlist, otherwise null.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns whether the playlist is being expanded.
   * @param context Any context object.
   * @return Returns true iff the latest status is PlaylistStatus.EXPANDING.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the playlist is being loaded or expanded.
   * @param context Any context object.
   * @return Returns true iff the latest status is LOADING or EXPANDING.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns whether the playlist is being saved or expanded.
   * @param context Any context object.
   * @return Returns true iff the latest status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this field, so it must be set before any intent is handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // if a playlist is being saved, do not cancel it
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())){
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set before the filename is checked, so isLoading reports true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String filePath = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      long maxFileAgeMilliseconds = intent.getLongExtra(
          "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
      if (filePath == null || "".equals(filePath)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filePath, null);
        return;
      }

      Playlist loadedPlaylist = loadPlaylist(filePath, maxFileAgeMilliseconds);
      // Cancellation is checked only after loadPlaylist returns. A playlist loaded meanwhile is
      // neither stored nor broadcast as loaded, though AudioService has already been notified.
      if (cancelRequested ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filePath, null);
      } else if (loadedPlaylist != null) {
        if (loadedPlaylist != null) {
          Intent bcIntent = new Intent();
          bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
          bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before the broadcast is sent, so receivers calling getLoadedPlaylist get this
          // playlist.
          Radio111189_PlaylistManager.loadedPlaylist = loadedPlaylist;
          bcIntent.putExtra(BROADCAST_EXTRA_FILENAME, filePath);
          bcIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
          broadcastManager.sendBroadcast(bcIntent);
        }
      } else {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is NOT_FOUND, STALE or ERROR_LOADING.
        bcIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        bcIntent.putExtra(BROADCAST_EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(bcIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expands whatever is stored now, which may be the result of an earlier expansion.
      Playlist originalPlaylist = loadedPlaylist;
      if (originalPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String loadedPlaylistId = originalPlaylist.id;
      Playlist expandedPlaylist = null;

      // Retrieve the expansion parameters
      int filesResourceId = intent.getIntExtra(
          "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResourceId = intent.getIntExtra(
          "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResourceId = intent.getIntExtra(
          "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResourceId = intent.getIntExtra(
          "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filePath = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      // Only an empty name turns saving off. A null name still passes here, and savePlaylist then
      // reports ERROR_SAVING.
      boolean saveExpandedPlaylist = (!"".equals(filePath)) &&
          intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      if (cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      } else if (originalPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(originalPlaylist.id,
              originalPlaylist.name);
          if (expander != null) {
            String[] files = res.getStringArray(filesResourceId);
            String[] titles = res.getStringArray(titlesResourceId);
            String[] descriptions = res.getStringArray(descriptionsResourceId);
            String[] trackTypes = res.getStringArray(trackTypesResourceId);
            expander.descriptions = originalPlaylist.descriptions;
            expander.files = originalPlaylist.files;
            expander.titles = originalPlaylist.titles;
            expander.trackTypes = originalPlaylist.trackTypes;
            expandedPlaylist = expander.expand(files, titles, descriptions,
                trackTypes).build();
          }
        }
      }
      // The expander can be cancelled from onStartCommand or onDestroy while build() runs.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist, which replaces loadedPlaylist below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent bcIntent = new Intent();
          bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
          bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Later SAVE and EXPAND requests act on the expanded playlist.
          Radio111189_PlaylistManager.loadedPlaylist = expandedPlaylist;
          bcIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(bcIntent);
        }
        // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
        // SAVED or ERROR_SAVING.
        if (saveExpandedPlaylist) {
          savePlaylist(expandedPlaylist, filePath);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, loadedPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever loadedPlaylist holds when this intent is handled, not when it was sent.
      savePlaylist(Radio111189_PlaylistManager.loadedPlaylist,
          intent.getStringExtra(BROADCAST_EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancels the running work when the CANCEL action arrives.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Never reset, so later LOAD and EXPAND intents handled by this instance are reported as
        // cancelled.
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The super call queues the intent for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}
