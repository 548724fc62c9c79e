/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every branch of onHandleIntent writes a PlaylistStatus through
 * setStatus, which keeps it in a field and commits it to shared preferences, so static helpers
 * such as isLoading can read it from other components through readStatus. The current playlist
 * lives in the static loadedPlaylist: a successful load or expansion replaces it, and expand and
 * save both start from it, so a load or setLoadedPlaylist must come first. Cancel requests are
 * handled in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander; onHandleIntent checks for cancellation after the work returns.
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

public class Radio111161_PlaylistManager extends IntentService {
   // Actions this IntentService can perform, e.g. ACTION_LOAD
   private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.action.CANCEL";

   // Broadcasts sent by this service.
   private static final String PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.broadcast.PLAYLIST_LOADED";
   /**
    * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS carries the
    * reason.
    */
   private static final String PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Sent for failed saves, empty load filenames, cancellations and failed expansions, with
    * EXTRA_STATUS and, when known, the filename or playlist id.
    */
   private static final String ERROR_ACTION = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.broadcast.ERROR";

   // Intent extras.
   private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
   /**
    * A value of 0 or less turns the age check off; if the extra is absent, onHandleIntent uses
    * DAY_IN_MILLISECONDS.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * The four resource-id extras name string arrays that ACTION_EXPAND reads with getStringArray.
    */
   private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Honoured only when the filename extra is not the empty string.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String PREFIX = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager.";
   /**
    * Status is persisted under STATUS_KEY in this private preferences file so that readStatus
    * works outside the running service.
    */
   private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111161.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   /**
    * Default maximum playlist age for ACTION_LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS.
    */
   private static final long DAY_IN_MILLISECONDS = 86400000L;

   private LocalBroadcastManager broadcastManager;

   /**
    * Mirrors the last value given to setStatus; broadcasts read this field, not the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields so that onStartCommand and onDestroy can cancel a read or expansion the worker
    * thread is running.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Static, so it outlives a single service instance and is the shared base for ACTION_EXPAND and
    * ACTION_SAVE.
    */
   private static Playlist loadedPlaylist;

   /**
    * Creates an IntentService instance.
    */
   public Radio111161_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Radio111161_PlaylistManager");
   }

   /**
    * Creates intent to have me load a particular playlist from file.
    *
    * @param filename The full path and filename of the playlist file
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      // Explicit intent, so it reaches only this service.
      Intent result = new Intent(ACTION_LOAD, null, ctx, Radio111161_PlaylistManager.class);

      result.putExtra(EXTRA_FILENAME, filename);
      // Passing 0 means that I will load the playlist regardless of its age.
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return result;
   }

   /**
    * Returns the playlist only when the read neither failed nor was cancelled and, with
    * maxAgeMillisecs above 0, the file's timestamp is not in the future and not older than the
    * limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
    * unchanged when cancelled. On success it sets FRESH and passes the playlist to
    * AudioService.onPlaylistLoaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist loaded = null;

      // Stored in the field before reading so that a cancel arriving mid-read can reach this
      // loader.
      playlistFile = new Playlist.PlaylistLoader();

      if (playlistFile != null) {
         PlaylistStatus newStatus;

         try {
            // Taken before the read, so time spent reading does not count toward the file's age.
            long nowMilliseconds = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // If the read was cancelled, nothing is returned and the status stays as the caller set
            // it (LOADING); a failed read sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
               long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;

               // Example: limit 86400000 and a timestamp 90000000 ms before now give an age of
               // 90000000, which is over the limit, so STALE. A timestamp ahead of the clock gives
               // a negative age and is also STALE.
               if ((maxAgeMillisecs > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMillisecs))) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               loaded = playlistFile.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               AudioService.onPlaylistLoaded(loaded);
            } else if (playlistFile.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Returning here keeps the normal path away from the setStatus below, which only the
            // two catch blocks reach.
            return loaded;
         } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            newStatus = PlaylistStatus.ERROR_LOADING;

            e.printStackTrace();
         }

         // Both catch blocks assign newStatus, so it is always set here.
         setStatus(newStatus);
      }

      return loaded;
   }

   /**
    * This method helps whoever needs to know the status, which is kept in the shared preferences.
    * @param ctx the Context object for whatever is calling this method
    * @return the current status of my status (i.e. of the file saving or loading)
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      // Stays UNKNOWN when the preferences are missing or no status has been written yet.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if ((prefs != null) && prefs.contains(STATUS_KEY)) {
         // setStatus only ever stores name(), so valueOf maps the stored text back to a constant.
         result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getPrefix() {
      return PREFIX;
   }

   /**
    * Sets the base playlist for later expand or save requests without going through a load.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * On success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
    * filename, or an IOException ends in ERROR_SAVING and an error broadcast whose filename may be
    * null.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }

         try {
            playlistFile.save(this, filename);
            // Status is set before the broadcast so that a receiver calling readStatus sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast so any interested Activities can know that this was saved.
            Intent saved = new Intent();
            saved.setAction(PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saved);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so the status is already in preferences when this returns and
    * callers of readStatus see it at once.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;

      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(STATUS_KEY, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the status field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent error = new Intent();
      error.setAction(ERROR_ACTION);
      error.addCategory(Intent.CATEGORY_DEFAULT);

      // Send the current status along with the error.
      error.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         error.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(error);
   }

   static Playlist getLoadedPlaylist() { return loadedPlaylist; }

   static boolean isLoading(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      // EXPANDING counts as loading.
      boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

      return result;
   }

   static boolean isSaving(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      // EXPANDING also counts as saving, so this is true during an expansion even when no save
      // follows.
      boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

      return result;
   }

   static boolean isExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      boolean result = (status == PlaylistStatus.EXPANDING);

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Every broadcast uses this manager; the service lifecycle runs onCreate before any intent
      // is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is marked cancelled only when no save is under way, so an in-progress save is
      // left to finish.
      if ((status != PlaylistStatus.SAVING) &&
          (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // This is an IntentService, so this method is being called off the UI thread.
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always passes 0, so the one-day default applies only to intents
            // built elsewhere.
            final long maxMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);

            if ((filename != null) && !"".equals(filename)) {
               // Cancellation is checked only after the load returns; the flag from onStartCommand
               // or a cancelled loader or expander ends in CANCELLED_LOADING.
               Playlist playlist = loadPlaylist(filename, maxMilliseconds);

               // If the user has asked to cancel, then bail.
               if (cancelled ||
                   (playlistFile != null && playlistFile.isCancelled()) ||
                   (playlistExpander != null && playlistExpander.isCancelled())
                  ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError(filename, null);

                  return;
               }

               if (playlist != null) {
                  // If a Playlist is available (based on maxMilliseconds), send it back to the receiver.
                  if (playlist != null) {
                     Intent loadedIntent = new Intent();
                     // set action to PLAYLIST_LOADED
                     loadedIntent.setAction(PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Replaced before broadcasting, so receivers calling getLoadedPlaylist get
                     // the new playlist.
                     loadedPlaylist = playlist;
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     // Send loadedIntent.
                     broadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  // If playlist is null (not loaded/expired/not found), then send this token back to the
                  // receiver, along with the status.
                  Intent noPlaylistIntent = new Intent();
                  noPlaylistIntent.setAction(PLAYLIST_NOT_LOADED);
                  noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                  noPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                  noPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(noPlaylistIntent);
               }
            } else {
               // No filename or an empty filename was passed in.
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Set before any checks, so isLoading and isSaving both report true until this branch
            // sets a final status.
            setStatus(PlaylistStatus.EXPANDING);

            // I'm using loadedPlaylist as the base Playlist.
            Playlist origPlaylist = loadedPlaylist;
            String origPlaylistId = null;

            if (origPlaylist != null) {
               // Kept apart from origPlaylist so that the error broadcasts below can carry the id.
               origPlaylistId = origPlaylist.id;

               Playlist newPlaylist = null;

               // A missing extra gives 0, which is never a valid resource id; getStringArray then
               // throws Resources.NotFoundException, so all four ids are required.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int durationsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty-string test, so with the flag set savePlaylist
               // is still called and ends in ERROR_SAVING.
               final boolean saveAfterExpansion = !"".equals(saveFilename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // If the user has asked to cancel, report it and skip the expansion.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, origPlaylist.id);

                  return;
               } else if (origPlaylist != null) {
                  Resources res = getResources();

                  if (res != null) {
                     playlistExpander = new Playlist.PlaylistExpander (origPlaylist.id, origPlaylist.name);

                     if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] durations = res.getStringArray(durationsResId);

                        // The expander starts from the original playlist's descriptions, titles,
                        // files and track types before expand receives the resource arrays.
                        playlistExpander.descriptions = origPlaylist.descriptions;
                        playlistExpander.titles = origPlaylist.titles;
                        playlistExpander.files = origPlaylist.files;
                        playlistExpander.trackTypes = origPlaylist.trackTypes;

                        newPlaylist = playlistExpander.expand(files, titles, descriptions, durations).build();
                     }
                  }
               }

               // If the user has asked to cancel, then bail.
               if ((playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, origPlaylistId);

                  return;
               }

               if (newPlaylist != null) {
                  // Order: status EXPANDED, AudioService notified, loadedPlaylist replaced and
                  // broadcast, then the optional save, whose SAVING and SAVED or ERROR_SAVING
                  // overwrite EXPANDED.
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(newPlaylist);

                  if (newPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     // set action to PLAYLIST_EXPANDED
                     expandedIntent.setAction(PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     loadedPlaylist = newPlaylist;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     // Send expandedIntent.
                     broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if (saveAfterExpansion) {
                     savePlaylist(newPlaylist, saveFilename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);

                  broadcastError(null, origPlaylistId);
               }
            } else {
               // Reached when no playlist has been loaded or set, so there is nothing to expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, and works from loadedPlaylist as it stands
            // when this intent runs.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
         }
      }
   }

   /**
    * Handles a cancel request as soon as it arrives, before the intent is queued.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before super.onStartCommand queues the intent, so a cancel takes
      // effect while an earlier intent is still running on the worker thread.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;

         if (playlistFile != null) {
            // Sets the loader state directly, as onDestroy does, instead of calling a cancel
            // method.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }

         stopSelf();
      }

      // The cancel intent is queued as well; onHandleIntent treats it as a no-op.
      return super.onStartCommand(intent, flags, startId);
   }
}
