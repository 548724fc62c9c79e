/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, and later EXPAND and SAVE intents work on it, so a LOAD must
 * have succeeded first. Cancellation arrives through onStartCommand on the main thread and reaches
 * the worker through volatile fields that the worker checks after each step.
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

public class Radio111199_PlaylistManager extends IntentService
{
   /**
    * Intent actions routed by onHandleIntent; CANCEL is also intercepted in onStartCommand before
    * the intent is queued.
    */
   private static final String ACTION_LOAD = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.CANCEL";

   /**
    * Request extras: the EXPAND resource ids name string arrays read with
    * Resources.getStringArray, and a missing MAX_AGE extra makes LOAD use a one-day limit.
    */
   private static final String EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Local broadcast actions sent back to receivers; ERROR and NOT_LOADED carry the current
     * status name under EXTRA_STATUS.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_ERROR = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS";

   private static final String PACKAGE_PREFIX = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager.";
   /**
    * Name of the private preferences file that holds the last status under SETTING_STATUS.
    */
   private static final String PREFS_NAME = "com.fenvanix.washingtonusa.Radio111199.PlaylistManager";
   private static final String SETTING_STATUS = "STATUS";

   /**
    * Static, so the playlist outlives one service instance and is shared with package callers of
    * getLoadedPlaylist and setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
    * them on the worker thread.
    */
   volatile private boolean cancelled;
   volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The current loader or saver and the current expander are kept here so cancellation and
    * onDestroy can stop the one that is running.
    */
   volatile private Playlist.PlaylistLoader fileTask;
   volatile private Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;
   
    public Radio111199_PlaylistManager()
    {
       super("Radio111199_PlaylistManager");
   }
    
   public static String getPackagePrefix()
   {
      return PACKAGE_PREFIX;
   }

   static void setLoadedPlaylist(Playlist playlist)
   {
      Radio111199_PlaylistManager.loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   /**
    * Returns UNKNOWN when no status was ever written; otherwise it maps the stored name back to
    * the enum.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(SETTING_STATUS))
      {
         status = PlaylistStatus.valueOf(prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Counts EXPANDING as loading, and isSaving below counts it as saving too; an expansion can end
    * in a save when SAVE_AFTER_EXPANDING is set.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Builds a LOAD request with a max age of zero, which turns off the staleness check in
    * loadPlaylist, so a saved copy is accepted whatever its timestamp.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null,
                                 context, Radio111199_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
      return intent;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // The broadcaster must exist before any intent is handled, since every outcome path sends
      // through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread, so a cancel takes effect while the worker is still busy with
      // an earlier intent; it marks the current loader cancelled and cancels the expander, and
      // onHandleIntent checks both after each step.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (fileTask != null)
         {
             fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
         
      // The cancel intent is still passed on and queued; onHandleIntent does nothing with it when
      // it is reached.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if ((filename != null) && (filename.equals("") == false))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // This is checked after the load returns: a cancel from any of the three sources
               // wins over a loaded playlist and is reported as CANCELLED_LOADING with the
               // filename.
               if (cancelled ||
                   ((fileTask != null) && (fileTask.isCancelled())) ||
                   ((expander != null) && (expander.isCancelled())))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Only a successful, uncancelled load replaces the shared playlist.
                     loadedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // A null playlist without a cancel carries the status that loadPlaylist left,
                  // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
             setStatus(PlaylistStatus.EXPANDING);
            // Works on whatever LOAD or an earlier EXPAND left in the shared playlist; if there is
            // none, the result is ERROR_EXPANDING with no id.
            Playlist playlist = loadedPlaylist;
            Playlist expanded = null;
            String expId = "";
            if (playlist != null)
            {
               expId = playlist.id;
               // Missing resource-id extras default to 0.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving after expansion needs the flag set and a filename other than the empty
               // string; savePlaylist later reports a null name as ERROR_SAVING.
               boolean saveAfterExpanding = ((("".equals(filename) == false) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
               // A cancel received before expansion starts aborts the request with no expansion at
               // all.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else
               {
                  if (playlist != null)
                  {
                     Resources resources = getResources();
                     if (resources != null)
                     {
                        // A fresh expander is made for each request and stored in the field, so
                        // onStartCommand and onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander currentExpander = expander;
                           // The expander starts from the loaded playlist's own arrays, is then
                           // given the four resource arrays, and build returns the resulting
                           // playlist.
                           currentExpander.titles = playlist.titles;
                           currentExpander.files = playlist.files;
                           currentExpander.descriptions = playlist.descriptions;
                           currentExpander.trackTypes = playlist.trackTypes;
                           expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // The expander's own flag is checked because a cancel can arrive while expand is
               // running.
               if ((expander != null) && (expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, expId);
               }
               else
               {
                  if (expanded != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the expanded playlist, which also replaces loadedPlaylist
                     // below.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                     // The save reuses this request's filename and sends its own SAVED or error
                     // broadcast after the EXPANDED one.
                     if (saveAfterExpanding)
                     {
                        savePlaylist(expanded, filename);
                     }
                  }
                  else
                  {
                     // A null result without a cancel counts as an expansion error and is reported
                     // with the original playlist id.
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, expId);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
             // Saves the shared playlist; a null playlist, or a null or empty filename, is
             // reported as ERROR_SAVING.
             setStatus(PlaylistStatus.SAVING);
             savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Keeps the field for broadcasts and persists the name with commit, which writes synchronously,
    * so a readStatus call made right afterwards sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(SETTING_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns the playlist only when the loader neither failed nor was cancelled and the saved copy
    * is fresh enough. Every other path returns null and leaves a status that says why, except a
    * cancel, which leaves LOADING for the caller to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      fileTask = new Playlist.PlaylistLoader();
      if (fileTask != null)
      {
         try
         {
            // The time is read before loading, so the age does not include the load's own
            // duration.
            long currentTime = System.currentTimeMillis();
            fileTask.load(this, filename);
            // A cancelled or failed open leaves playlist null. A failed open sets ERROR_LOADING.
            if (fileTask.isCancelled() || fileTask.hasFailed())
            {
               // nothing to read
               if (fileTask.hasFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
            else
            {
               long age = (currentTime - fileTask.timestamp);
               // A max age of 0 or less disables the check; otherwise a timestamp in the future,
               // or one older than the limit, is STALE. Example with the one-day default of
               // 86,400,000: a timestamp of 1,000 and a currentTime of 90,000,000 give an age of
               // 89,999,000, which is above the limit, so the status is STALE.
               if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = fileTask.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about a fresh playlist here, before the caller checks for
                  // a cancel and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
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
      return playlist;
   }
   
   /**
    * Replaces fileTask with a saver that holds the playlist, so onDestroy can see it; while the
    * status is SAVING, onDestroy leaves it running.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean ok = false;
      if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
      {
         setStatus(PlaylistStatus.SAVING);
         fileTask = new Playlist.PlaylistLoader(playlist);
         if (fileTask != null)
         {
            try
            {
               fileTask.save(this, filename);
               ok = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      // ok is set only when save returns without an IOException; any rejected input or failure
      // ends as ERROR_SAVING with the filename.
      if (ok)
      {
         setStatus(PlaylistStatus.SAVED);
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(broadcastIntent);
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The error broadcast carries the current status name plus whichever of filename and playlist
    * id are non-null, so receivers read the cause from EXTRA_STATUS.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }
   
   @Override
   public void onDestroy()
   {
      // A loader that is pending or running is cancelled on destroy unless the status field is
      // SAVING, which spares a save in progress.
      if ((status != PlaylistStatus.SAVING) &&
          (fileTask != null) &&
          ((fileTask.isPending()) || (fileTask.isRunning())))
      {
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }
      // An unfinished expander is cancelled whatever the status.
      if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
}
