/*
 * Shows a radio playlist as a list with play, pause and stop controls, and hands playback to a
 * bound AudioService while keeping the list, the controls and the elapsed-time label in step with
 * it. onCreate either builds the playlist from resource arrays or asks Radio111203_PlaylistManager
 * to load it; PlaylistManagerReceiver later swaps in the loaded or expanded playlist and
 * reconciles it with the service through syncPlaylistWithService. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so each start can bind again.
 * Context-menu actions cover track-info dialogs, setting a track as ringtone, notification or
 * alarm sound after a two-step permission flow, sharing, and cache downloads. The pair
 * permissionRequestCode and pendingItemIndex carries the chosen row across the permission dialogs
 * and activity results.
 */
package com.fenvanix.washingtonusa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Radio111203 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * These cache file names are handed to the cache service once it connects: the first through
   * changeFile, the second through loadIfNotMissing.
   */
  private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
  private static final String PLAYLIST_CACHE_NAME = "Radio111203_cache.dat";
  /**
   * loadPlaylist, refreshPlaylist, savePlaylist and the Play Now reload intent all name this file,
   * so the manager reads and writes one file for this activity.
   */
  private static final String PLAYLIST_FILENAME = "Radio111203_playlist.json";

  /**
   * Keys in the activity-private preferences written by savePlaybackPrefs; setupList reads
   * LIST_INDEX back to restore the scroll position.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String PLAYER_STATE = "playerState";

  /**
   * Asset folder given to every expander built here, and the prefix used to open asset tracks when
   * the playlist has no folder of its own.
   */
  private static final String RESOURCES_FOLDER = "Radio111203/radio_playlist_482854_504518_111203";

  /**
   * Codes 1 to 3 serve both as runtime-permission request codes and as the type argument of
   * requestSetSound; 50 is the activity result code for the system write-settings screen, kept out
   * of that range so onActivityResult can tell it apart.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed with a playlist load request on a
   * normal start and on restart.
   */
  private static final long DAY_MILLISECS = 86400000L;

  /**
   * -1 means not yet read; onCreate fills it from AppInfo.getAccentColor, and it is passed to
   * AppInfo.getAppName when building the fallback share text.
   */
  int brandColor = -1;

  /**
   * Second step of setting a sound, reached once writing system settings is allowed. The request
   * type and row are stored first because onRequestPermissionsResult receives only the code. With
   * storage permission already granted the sound is set at once; the switch maps request codes to
   * sound types, which differ for alarms (REQUEST_SET_ALARM is 3, SOUND_ALARM is 4), and the pair
   * is then reset to -1.
   */
  private void requestSetSound(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(Radio111203.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a confirmation comes first; OK requests the
      // permission with the stored code, while Cancel or dismissing clears the pair so a late
      // result cannot act on a stale row.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio111203.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio111203.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
      } else {
        // Without a rationale the request goes straight out; the pair stays set until
        // onRequestPermissionsResult reads and clears it.
        ActivityCompat.requestPermissions(Radio111203.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else {
      switch (type) {
        case REQUEST_SET_RINGTONE:
          setSound(itemIndex, SOUND_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setSound(itemIndex, SOUND_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setSound(itemIndex, SOUND_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAge in milliseconds.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the latter starts a refresh from the resource arrays. onCreate
   * passes 0 while a track-info dialog is showing or pending and one day otherwise; onRestart
   * passes one day.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.action.LOAD",
                                      null, Radio111203.this,
                                      Radio111203_PlaylistManager.class);
    loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }


  /**
   * Set by cacheConnection when the cache service connects; until then cache actions in
   * onContextItemSelected fall back to intents sent to AudioCacheService, and cachedFileExists
   * reports false.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding cacheRequest;

  /**
   * Content view of the track-info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog from the trackInfo fields below. Those fields are written by the lookup
   * callbacks and saved in onSaveInstanceState, so the dialog can be rebuilt with the same text
   * and scroll position after the activity is recreated.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Shows the track-info dialog for a live stream from its stream statistics. The lookup task and
   * pending track are cleared at once so a cancel of the progress dialog no longer finds them; the
   * dialog work is posted through handler, which was created with the activity and so runs it on
   * the activity's thread.
   */
  void fetchTrackInfo(AudioItem track, ShoutcastStats stats) {
    trackInfoTask = null;
    pendingTrack = null;
    final AudioItem item = track;
    final ShoutcastStats result = stats;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_FETCH_TRACK_INFO);
          // Stats are compared by reference with ShoutcastStats.empty(), the value passed when no
          // lookup was made, so both that value and null lead to a dialog with the item title and
          // no stream section.
          if (result != null && result != ShoutcastStats.empty()) {
            String newline = System.getProperty("line.separator");
            String shoutcast;
            // With a song title the dialog title becomes the station title, a blank line, then the
            // song: a station "City FM" playing "Song A" gives "City FM", two line separators,
            // then "Song A".
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online. The block then has five lines, for status,
            // current and unique listeners, peak, maximum and bitrate, with a separator after
            // every line but the last.
            if (result.status != 0) {
              shoutcast = getString(R.string.metadata_status_online) + newline;
            } else {
              shoutcast = getString(R.string.metadata_status_offline) + newline;
            }
            shoutcast = shoutcast + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = shoutcast;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream statistics carry no artist, album or year, so these are blanked and
          // onPrepareDialog hides their rows; the scroll position is reset so the dialog opens at
          // the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // showingTrackInfo must be set before showDialog, as onPrepareDialog fills the view only
          // while it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }

      });
    }
  }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void updateTrackPlaying() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoBuffering() {
        trackInfoScrollY = 0;
    }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; back or
   * touching outside goes to onCancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, listener)
    .setNegativeButton(android.R.string.cancel, listener)
    .setOnCancelListener(onCancelListener)
    .create()
    .show();
  }
  /**
   * Pause is visible and play hidden only when playing is true and the service's playlist is this
   * activity's; in every other case play shows, so a tap on it can take over from another
   * playlist. Both buttons are found once and cached.
   */
  private void updatePlayControls(boolean playing) {
    boolean myPlaylist = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (myPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (myPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Saved and restored under the key "LastBad7Html". isNewHtml treats a non-null name as new
   * unless it equals this value, so while this is null every non-null stream uri counts as new.
   */
  volatile String lastBadHtml;

  private boolean isNewHtml(String fileName) {
    return fileName != null && !fileName.equals(lastBadHtml);
  }

  // Checks that a cached file is present on storage
  private boolean cachedFileExists(String fileName) {
    // False when the cache service is not connected or the name is null or empty; otherwise the
    // cache service turns the name into a path, which is then checked.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * First step of setting a sound when writing system settings is not yet allowed. After
   * confirmation the system write-settings screen for this package opens with
   * REQUEST_WRITE_SETTINGS; onActivityResult then checks the permission again and continues in
   * requestSetSound with the stored type and row. Cancelling either way clears the pair.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent openSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            openSettings.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
            startActivityForResult(openSettings, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
  }

  /**
   * Prepares a freshly loaded playlist so the service can keep playing the same track, then hands
   * it over. With no service or no target nothing happens; when the service has no playlist it
   * simply receives the target. When the service holds a playlist for which isSamePlaylist is
   * false, the method returns and the service keeps its own.
   */
  private void syncPlaylistWithService(Playlist targetPlaylist) {
    if (audioService != null && targetPlaylist != null) {
      Playlist myPlaylist = audioService.getPlaylist();
      if (myPlaylist != null) {
        Playlist.ensureInitialized();
        // Compared with the activity's field rather than the target; the receivers assign the new
        // playlist to that field before calling, so equality means the service already holds this
        // object and its index needs no carrying over.
        if (!myPlaylist.equals(playlist)) {
          if (!myPlaylist.isSamePlaylist(targetPlaylist)) {
            return;
          }
          // The service playlist's current index is kept only while it still points at the item
          // the service is playing. Otherwise the playing item is looked up in the target, first
          // as an item and then by uri, and a null playing item gives -1. A -1 from any path fails
          // isValidIndex, and the target keeps its own index.
          int currentIndex = myPlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(myPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem myCurrent = audioService.getCurrentItem();
            if (myCurrent != null) {
              currentIndex = targetPlaylist.indexOf(myCurrent);
              if (currentIndex == -1) {
                currentIndex = targetPlaylist.indexOfUri(myCurrent.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (targetPlaylist.isValidIndex(currentIndex)) {
            targetPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copied whenever the service already had a playlist and the method did not return early,
        // so the new object reports the service's state.
        targetPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(targetPlaylist);
      audioService.playerType = 3;
    }
  }

  private int swatchColor;
  /**
   * Colors the play, pause and stop icons and the title and time texts. A color of -1 means none
   * was given: primaryColor then comes from the toolbar theme's text color, or stays as it was
   * when the theme attribute does not resolve. accentColor starts equal to primaryColor and is
   * replaced by the theme's secondary color when the attribute resolves.
   */
  private void applyToolbarColors(int newPrimaryColor) {
    if (newPrimaryColor != -1) {
      primaryColor = newPrimaryColor;
    } else {
      int res_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (res_id != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res_id));
      }
    }
    accentColor = primaryColor;
    int res_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (res_id != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res_id), primaryColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio111203_activity_title);
  }


  /**
   * Lowercasing "Radio" gives "radio", so this returns "radio_event".
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  private int primaryColor = -1 & ~0x20000000;
  private int accentColor = -1 & ~0x20000000;

  // Permission request codes
  private int permissionRequestCode = -1;
  /**
   * -1 in both means no sound request is pending; they are set together when a request starts and
   * reset together when it ends by success, refusal or cancellation.
   */
  private int pendingItemIndex = -1;

  // Sound types
  private static final int SOUND_RINGTONE = 1;
  private static final int SOUND_NOTIFICATION = 2;
  /**
   * Sound types are what SetRingtoneService and getSoundLabel receive; they are not the same
   * numbers as the REQUEST_SET codes, since the alarm is 4 here and 3 there.
   */
  private static final int SOUND_ALARM = 4;


  private AudioService audioService;
  /**
   * serviceBinding stays true from a bindService call until onStop, so onStart does not bind twice
   * while a connection is pending; serviceBound turns true in onServiceConnected and false on
   * disconnect or in onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Overwritten in each onStart from PodcastPreferences.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;

  // Options
  private boolean ringtoneAllowed = false;


  /**
   * These three flags gate both the context-menu entries added in onCreateItemContextMenu and the
   * matching handlers in onContextItemSelected; while they are false, those entries are neither
   * offered nor acted on.
   */
  private boolean notificationAllowed = false;


  private boolean alarmAllowed = false;


  /**
   * shareAllowed controls the share action in the row context menu; shareVisible decides in
   * onCreateOptionsMenu whether the toolbar share item is kept or removed.
   */
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * One toast is created lazily and reused, so a new message replaces the text of the previous one
   * instead of queueing another; null or empty messages are ignored.
   */
  private Toast toast = null;

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The time label is looked up on first use and cached; while the layout lacks it, calls do
   * nothing.
   */
  private void setCurrentTime(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  /**
   * Starts a row through the service. The activity playlist's current index is set first, even
   * when the method then returns because the adapter has no item at that row or no service is
   * connected. The service receives this playlist with auto-start off, then a play intent carrying
   * the row as TRACK_INDEX.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      track = (AudioItem)adapter.getItem(index);
    }
    if (track == null) return;
    if (audioService == null) return;
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoStart(false);
    Intent playIntent = new Intent(audioService.getPlayAction(),
                                    null, Radio111203.this,
                                    audioService.getClass());
    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
    startService(playIntent);
    // Clearing the cached title view makes updatePlaybackUi, which sets the title only while this
    // is null, fetch the new now-playing text. When not yet bound, the play intent doubles as the
    // bind intent and the UI update happens in onServiceConnected.
    trackTitleView = null;
    if (serviceBound) {
      updatePlaybackUi();
    } else {
      serviceBinding = true;
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * statusText keeps the last title shown; it is saved in instance state, and the audio receiver
   * compares it with the no_track string before blanking it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Only the three SOUND constants have a label; any other value throws IllegalArgumentException.
   * Every caller of setSound here passes one of those constants.
   */
  private String getSoundLabel(int sound) {
    String label = "";
    switch (sound) {
      case SOUND_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case SOUND_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case SOUND_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + sound);
    }
    return label;
  }

  /**
   * Checks, in this order, that external storage is mounted, that a playlist exists, that the row
   * holds a track, that it is not a live stream, and for ringtones that the device has telephony;
   * the first failure shows a long toast and stops. Otherwise the track, the playlist's folder and
   * the sound type go to SetRingtoneService.
   */
  private void setSound(int index, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem track = null;
    if (playlist.isValidIndex(index)) {
      track = playlist.getItem(index);
    }
    if (track == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (track.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && type == SOUND_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent soundIntent = new Intent(this, SetRingtoneService.class);
    soundIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", track);
    soundIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    soundIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
    startService(soundIntent);
  }

  /**
   * Background pass that brings the cache service's per-track records in line with storage and
   * with what the service is playing. doInBackground returns whether any record changed, and
   * onPostExecute then refreshes the whole list once. The playlist and both services are read
   * through the activity field.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio111203 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a connected cache service nothing is checked and false comes back,
      // so the list is not refreshed.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkUtils.isCacheAvailable();
        boolean queueEnabled = NetworkUtils.isDownloadAllowed();

        if (activity.audioService != null) {
          // When the service plays another playlist, AudioItem.empty() stands in as the current
          // track, and the play-state updates below are skipped through isMyPlaylist.
          boolean isMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack;
          if (isMyPlaylist) {
            currentTrack = activity.audioService.getCurrentItem();
          } else {
            currentTrack = AudioItem.empty();
          }
          // Check every track in the list
          int numTracks = activity.playlist.size();
          // Cancellation ends the loop early; the changes made so far stay and are still reported.
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) continue;
            String trackUri = track.uri;
            boolean isTrackCurrent = track.isSameAs(currentTrack);
            // Tracks the cache service does not track skip this block but can still receive a play
            // state further down.
            if (activity.audioCacheService.isTracked(trackUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
              // A record marked downloaded whose file is gone, or whose storage is unavailable,
              // loses the flag. A record in state DOWNLOADED without the flag gains it when the
              // file exists and is reset to NONE when not; both cases count as a change.
              if (cacheItem.downloaded) {
                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(trackUri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(trackUri, true);
                } else {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued tracks are started only while downloads are allowed and the track is
              // downloadable and not a live stream. A PLAYING or STREAMING mark on a track the
              // service is not currently playing from this list is reset to STOPPED.
              if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                if (track.isDownloadable() && !track.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(track.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isMyPlaylist || !isTrackCurrent) {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The track the service is on gets STREAMING or PLAYING while it plays and PAUSED
            // while paused; a stopped service leaves its mark unchanged.
            if (isMyPlaylist && isTrackCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Check every track in the list
          int numTracks = activity.playlist.size();
          // Without the playback service only the download flags are reconciled; play marks stay
          // as they are.
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) continue;
            String trackUri = track.uri;
            if (activity.audioCacheService.isTracked(trackUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
              if (cacheItem.downloaded) {
                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(trackUri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(trackUri, true);
                } else {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    /**
     * A cancelled task leaves the list alone even if records changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean isChanged = (Boolean)result;
      if (!isCancelled() && isChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Cancelled with interruption and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;


  /**
   * Runs once the bind completes. The service comes from the binder's reference and may be null,
   * which the steps below check. The UI is brought up to date, the blinking time stops if this
   * playlist is paused, and then the playlists are reconciled before any pending auto-play runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null
          && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      // A service with no playlist or an empty one receives this activity's. When both describe
      // the same playlist, the activity adopts the service's object so both share one current
      // index, and the adapter is pointed at it. A different playlist in the service is left
      // untouched.
      if (playlist != null && audioService != null) {
        // Don't overwrite the current playlist
        Playlist playlistObj = audioService.getPlaylist();
        if (playlistObj == null || playlistObj.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(playlistObj)) {
          playlist = playlistObj;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlistObj);
          }
        }
        // A row from the launching intent plays without further checks. Otherwise a fresh launch
        // plays row 0 only if the service is stopped, or paused on another playlist; a service
        // playing another station is left alone. Both flags are cleared so a later reconnect does
        // not start playback again.
        if (autoPlayTrackIndexPending >= 0) {
          playTrack(autoPlayTrackIndexPending);
          autoPlayTrackIndexPending = -1;
          autoPlayPending = false;
        } else if (autoPlayPending){
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    // Only the flag changes; audioService keeps its last value until onDestroy clears it.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The service is switched to AUDIO_CACHE_NAME before the playlist cache is loaded.
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.changeFile(AUDIO_CACHE_NAME);
      audioCacheService.loadIfNotMissing(PLAYLIST_CACHE_NAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheRequest = null;
    }
  };


  /**
   * These views are found on first use. trackTitleView is reset to null in playTrack and onStop,
   * and updatePlaybackUi sets the title only while it is null.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Each tick flips the time label between visible and invisible. The timer starts when the
   * service reports Preparing, Stopped or Playing, and stops on Paused, when a paused service of
   * this playlist is found after connecting or loading, and in onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkState = !titleBlinkState;
      }
    }
  });
  private boolean titleBlinkState = false;

  private final Handler handler = new Handler();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  /**
   * Refreshes the seek bar and time label from the service position, where -1 shows "0:00", then
   * schedules itself again 1000 ms later while the service is playing. Posting only while playing
   * lets the loop end by itself; updatePlaybackUi restarts it and onStop removes it from both
   * views.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else { // seekBar == null
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Track whose info is being looked up; saved under "GettingTrackInfo", and when restored it
   * makes onCreate pass 0 as the playlist's max age.
   */
  AudioItem pendingTrack;
  private int displayRotation = -1;
  /**
   * Row from the launching intent's "AutoPlayTrack" extra, or -1; discarded unless the launch is
   * fresh and not from a notification.
   */
  private int autoPlayTrackIndexPending = -1;
  /**
   * True while the track-info dialog is meant to be on screen; set by the lookup callbacks and
   * cleared by its OK button or cancellation.
   */
  boolean showingTrackInfo;
  /**
   * True when the resource arrays describe tracks that the playlist manager must expand. It
   * decides between loading and building the list in onCreate, and enables saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification; cleared once an auto-play
   * decision is made.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * Running info lookup, cancelled from the progress dialog's cancel listener or in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private MenuItem refreshMenuItem;
  /**
   * refreshNeeded keeps the toolbar refresh item; refreshSpinning remembers a spinner requested
   * before the menu existed, so onCreateOptionsMenu can start it. Both survive recreation through
   * instance state.
   */
  private boolean refreshNeeded;
  private boolean refreshSpinning;
  private Playlist playlist;

  /**
   * Builds the share text for a track: the title, then album, artist and year in parentheses with
   * missing parts skipped, then the uri for live streams. For title "Song", no album, artist
   * "Band" and year "1999" it yields "Song (Band, 1999)", wrapped by the listening_to string.
   * Without a title only the uri is used; with neither, the result is the empty string.
   */
  private String buildListeningText(AudioItem track) {
    StringBuilder msg = new StringBuilder();
    if (track != null) {
      if (track.title != null  &&  track.title.length() > 0) {
        String title = track.title;
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          msg.append(title).append(" (");
          if (hasAlbum) {
            msg.append(album);
            if (hasArtist) {
              msg.append(", ").append(artist);
            }
            if (hasYear) {
              msg.append(", ").append(year);
            }
          } else {
            if (hasArtist) {
              msg.append(artist);

              if (hasYear) {
                msg.append(", ").append(year);
              }
            } else if (hasYear) {
              msg.append(year);
            }
          }
          msg.append(")");
        }
        else msg.append(title);

        // Live streams get their uri appended after a space.
        if (track.type.isLiveStream()) {
          if (msg.length() > 0) {
            msg.append(" ");
          }
          msg.append(track.uri);
        }
      } else if (track.uri != null && track.uri.length() > 0) {
        msg.append(track.uri);
      }
    }
    return (msg.length() > 0) ? getString(R.string.listening_to, msg.toString()) : "";
  }

  /**
   * A stored preference wins; without one, the activity's playlist, then the service, then
   * SEQUENTIAL supply the mode. A stored value must name a ShuffleMode constant, since valueOf
   * throws otherwise.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * The static callbacks at the end call removeDialog(3) and showDialog(2) with these values
   * written out, so the numbers must stay as they are.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCH_TRACK_INFO = 3;


  /**
   * Preferences shared under one fixed name, holding REPEAT_MODE and PLAYLIST_MODE; the list
   * position lives apart in getPreferences, which is private to this activity.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the activity's playlist, stores its name under REPEAT_MODE
   * for the playlist receiver to read back, and shows the message when there is one. commit writes
   * synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * The activity's and the service's playlist are both updated, as they can be distinct objects;
   * the name stored under PLAYLIST_MODE makes getShuffleMode return this mode from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group id for the action and its item id for the row, which
   * onContextItemSelected reads back. Nothing is added for a row outside the playlist, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem track = playlist.getItem(position);

    if (track == null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    } else {
      String title = track.title;
      menu.setHeaderTitle(title);
      menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
    }

    if (ringtoneAllowed && hasTelephony()) {
      menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * onContextItemSelected switches on the group id, first over these values and then over the
   * MENU_ values further down, so every group id must stay distinct.
   */
  private static final int RINGTONE_MENU = 1;
  private static final int NOTIFICATION_MENU = 2;
  private static final int ALARM_MENU = 3;
  private static final int SHARE_MENU = 4;

  private static final int TRACK_INFO_MENU = 6;
  /**
   * Before API 23 there is no write-settings permission to grant, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }
  /**
   * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated
   * as a phone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (phoneManager == null) {
      hasTelephony = true;
    } else {
      int phoneType = phoneManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      } else {
        hasTelephony = true;
      }
    }
    return hasTelephony;
  }


  /**
   * Item ids carry the row, and -1 means the item is not a row action and goes to the superclass.
   * The first switch handles the info, sound and share groups and returns from each case; the
   * second handles cache and playback groups. MENU_PLAY, MENU_RESTART and a started Play Now break
   * out to the trailing analytics calls, and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case TRACK_INFO_MENU:
        if (playlist != null) {
          AudioItem selectedTrack = playlist.getItem(itemIndex);
          if (selectedTrack != null) {
            selectedTrack.type.isLiveStream();
            // The lookup itself starts in onPrepareDialog, which reads pendingTrack when the
            // progress dialog is shown.
            pendingTrack = selectedTrack;
            showDialog(DIALOG_FETCH_TRACK_INFO);
          }
        }
        return true;
      case RINGTONE_MENU:
        if (ringtoneAllowed) {
          // Setting a sound takes two grants: writing system settings, checked here, then storage
          // access in requestSetSound. Without the first, the settings screen opens and
          // onActivityResult continues with the stored request.
          if (canWriteSettings()) {
            requestSetSound(REQUEST_SET_RINGTONE, itemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
          }
        }
        return true;
      case NOTIFICATION_MENU:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestSetSound(REQUEST_SET_NOTIFICATION, itemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemIndex);
          }
        }
        return true;
      case ALARM_MENU:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestSetSound(REQUEST_SET_ALARM, itemIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemIndex);
          }
        }
        return true;
      case SHARE_MENU:
        if (shareAllowed) {
          // errorCode 0 means no error; a missing track or playlist yields a toast instead of a
          // share. A track whose text comes out empty is shared as listening to the app name.
          int errorCode = 0;
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              String text = buildListeningText(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              errorCode = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorCode = R.string.error_no_playlist;
          }
          if (errorCode != 0) {
            Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
    }

    Intent caserunIntent = null;
    switch (item.getGroupId()) {
      // Plays a downloadable track after caching it. The play request is wrapped in a
      // PendingIntent with the row, player type, playlist id, the manager's action prefix, the
      // title and a second PendingIntent that reloads this activity's playlist file, and the cache
      // download receives it with autoplay set.
      case MENU_PLAY_NOW:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code because PendingIntents whose intents
            // differ only in extras would otherwise resolve to the same one and keep an earlier
            // track's extras.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            Intent resume = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                       null, Radio111203.this,
                                       AudioService.class);
            resume.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemIndex);
            resume.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              resume.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            resume.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                Radio111203_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              resume.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
            }
            Intent load = Radio111203_PlaylistManager.createLoadIntent(Radio111203.this,
                PLAYLIST_FILENAME);
            resume.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Radio111203.this, RequestCodes.next(),
                                         load, 0));
            PendingIntent play = PendingIntent.getService(this, requestCode, resume, 0);

            // Without a connected cache service the same request goes out as a DOWNLOAD intent
            // with AUTOPLAY true. The break skips the error toast and reaches the analytics calls;
            // a null PendingIntent falls through to the toast.
            if (play != null) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, play);
              } else {
                // Start the caching task
                caserunIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                         null, getApplicationContext(),
                                         AudioCacheService.class);
                caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", play);
                startService(caserunIntent);
              }
              break;
            }
            Toast.makeText(Radio111203.this,
                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      // Same checks as Play Now, but the file is only downloaded, through the connected service or
      // a DOWNLOAD intent with AUTOPLAY false.
      case MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(track.uri);
            } else {
              caserunIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
              caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
              startService(caserunIntent);
            }
          }
        }
        return true;
      // Cancelling needs a connected cache service; without one the selection is ignored.
      case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        return true;
      // Deletes the cached file through the connected service, or through a DELETE intent when
      // none is connected.
      case MENU_DELETE_FILE:
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(track.uri);
            } else {
              caserunIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                       null, getApplicationContext(),
                                       AudioCacheService.class);
              caserunIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
              startService(caserunIntent);
            }
          }
        }
        return true;
      case MENU_PAUSE:
      {
        // Pause and stop act only when the row is the current item of the playlist the service
        // holds; for any other row nothing is sent.
        boolean myItem = false;
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex)) {
          myItem = true;
        }
        if (myItem) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent caseIntent = new Intent(audioService.getPauseAction(),
              null, Radio111203.this, audioService.getClass());
          startService(caseIntent);
        }
        return true;
      }
      case MENU_STOP:
      {
        boolean myItem = false;
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex)) {
          myItem = true;
        }
        if (myItem) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent caseIntent = new Intent(audioService.getStopAction(),
              null, Radio111203.this, audioService.getClass());
          startService(caseIntent);
        }
        return true;
      }
      // For the row the service is on, playback stops first and then the saved progress is zeroed;
      // for other rows only the progress is zeroed, which needs the cache service. The list
      // refreshes after stopping or zeroing.
      case MENU_RESET_PLAY_POSITION:
        if (audioService != null && playlist != null) {
          boolean myItem = false;
          boolean success = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemIndex)) {
            myItem = true;
          }
          if (myItem) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
            }
            success = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
              success = true;
            }
          }
          if (success) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case MENU_PLAY:
      case MENU_RESTART:
        playTrack(itemIndex);
        break;
      default:
        return super.onContextItemSelected(item);
    }

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    return true;

  }

  private static final int MENU_PLAY_NOW = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_RESTART = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_PLAY_POSITION = 18;
  private static final int MENU_DELETE_FILE = 19;

  /**
   * With the menu item present its action view is expanded at once; otherwise refreshSpinning
   * records the request for onCreateOptionsMenu.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. An expander with this
   * activity's folder, shuffle mode and id, but no tracks added, is built and set as the manager's
   * current playlist before the EXPAND intent starts, carrying the four array ids, the file name
   * and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED, which also hides
   * the spinner shown here.
   */
  private void refreshPlaylist() {
    Intent refreshIntent = new Intent("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.action.EXPAND",
                                      null, getApplicationContext(),
                                      Radio111203_PlaylistManager.class);
    // Initialize Playlist
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = RESOURCES_FOLDER;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Playlist newPlaylist = expander.build();
    Radio111203_PlaylistManager.setCurrentPlaylist(newPlaylist);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111203_track_files);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111203_track_titles);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111203_track_descriptions);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111203_track_types);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    refreshIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(refreshIntent);
    showRefreshIndicator();
  }

  /**
   * Saves the first completely visible row, or 0 when none is, along with the playlist's player
   * state and current index, into this activity's private preferences. Called from onPause and
   * before a manual refresh.
   */
  private void savePlaybackPrefs() {
    if (layoutManager == null) return;
    int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listPosition == RecyclerView.NO_POSITION) {
      listPosition= 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(LIST_INDEX, listPosition);
        if (playlist != null) {

          editor.putString(PLAYER_STATE, playlist.playerState.name());
          editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());

        }
        editor.commit();
      }
    }
  }

  /**
   * Points the list at playlist, creating the adapter on first use, and scrolls to the saved row.
   * With both a playlist and a service, a pending row or fresh-launch auto-play starts only when
   * the service is stopped, or paused on another playlist, since && binds tighter than ||. With
   * nothing pending the method returns early.
   */
  private void setupList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {

      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111203));

    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndexPending >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrackIndexPending);
        }
        // The row request is dropped here even when playback did not start.
        autoPlayTrackIndexPending = -1;
      }
      else if (autoPlayPending){
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * The playlist must be set on the manager before the SAVE intent starts, because the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.action.SAVE",
                                      null, this,
                                      Radio111203_PlaylistManager.class);
    saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio111203_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Only the write-settings screen is handled here: with permission now granted and a request
   * pending, it continues to the storage step; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingItemIndex != -1) {
            requestSetSound(permissionRequestCode, pendingItemIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and asks for its current row, or row 0 without a
   * playlist; without a service the tap is ignored. Previous and next go to the service only while
   * it holds this playlist; otherwise they move the local playlist's current row and redraw the
   * list.
   */
  @Override
  public void onClick(View v) {
    Intent caseIntent = null;
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        caseIntent = new Intent(audioService.getPlayAction(),
                                null, Radio111203.this,
                                audioService.getClass());
        caseIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        caseIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
        startService(caseIntent);
      } else {
        return;
      }
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        caseIntent = new Intent(audioService.getPauseAction(),
                                null, Radio111203.this,
                                audioService.getClass());
        startService(caseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        caseIntent = new Intent(audioService.getStopAction(),
                                null, Radio111203.this,
                                audioService.getClass());
        startService(caseIntent);
      }
    } else if (viewId == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        caseIntent = new Intent(audioService.getPreviousAction(),
                                null, Radio111203.this,
                                audioService.getClass());
        startService(caseIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        caseIntent = new Intent(audioService.getNextAction(),
                                null, Radio111203.this,
                                audioService.getClass());
        startService(caseIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than
      // SEQUENTIAL turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing
      // playlist or mode counts as OFF.
      Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores saved dialog and refresh state,
   * decides on auto-play, and then obtains the playlist: by a manager load when tracks need
   * expanding, by building it from the resource arrays otherwise, or by waiting for the manager
   * when it is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio111203_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 leaves the inflated view with the id it has in its own layout.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    if (brandColor == -1) {
      brandColor = AppInfo.getAccentColor(this);
    }

    boolean hasSavedState = (savedInstanceState != null);

    boolean trackInfoPending = false;

    if (hasSavedState) {
      // Keys here match those written in onSaveInstanceState. A pending track means a lookup was
      // in progress, which makes the playlist load below use max age 0.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean playingFromNotification = false;

    Intent callingIntent = getIntent();
    if (callingIntent != null) {
      autoPlayTrackIndexPending = callingIntent.getIntExtra("AutoPlayTrack", -1);
      playingFromNotification = callingIntent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch sets autoPlayPending; a recreation with saved state or a launch marked
    // fromNotification clears it and discards the requested row, so rotating the screen or
    // returning from the notification does not auto-start playback.
    autoPlayPending = !hasSavedState && !playingFromNotification;
    if (!autoPlayPending) {
      autoPlayTrackIndexPending = -1;
    }

    // When the manager is idle, an expandable list is loaded and a list that needs no expansion is
    // built here and shown at once. When the manager is busy, the result arrives later through
    // PlaylistManagerReceiver; expandability is recomputed only on a fresh start, since recreation
    // restored it.
    if (!Radio111203_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Radio111203_track_types,
                                                      R.array.Radio111203_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAge = 0;
        if (!showingTrackInfo && !trackInfoPending) {
          maxAge = DAY_MILLISECS;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = RESOURCES_FOLDER;
        expander = expander.addTracks(this,
                                          R.array.Radio111203_track_files,
                                          R.array.Radio111203_track_titles,
                                          R.array.Radio111203_track_descriptions,
                                          R.array.Radio111203_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();

        setupList();
      }
    } else {
      if (!hasSavedState) {
        playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio111203_track_types,
                                                        R.array.Radio111203_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio111203_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }

    // Volume buttons control the multimedia audio volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);


    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the toolbar theme's text color.
    applyToolbarColors(-1);

  }


  /**
   * DIALOG_TRACK_INFO inflates the view kept in trackInfoView, which onPrepareDialog fills on each
   * show, and closing it either way clears showingTrackInfo. DIALOG_FETCH_TRACK_INFO is an
   * indeterminate progress dialog whose showing starts the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int which) {
    switch (which) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(Radio111203.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(Radio111203.this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
      case DIALOG_FETCH_TRACK_INFO:
        ProgressDialog fetchProgress = new ProgressDialog(Radio111203.this);
        fetchProgress.setMessage(getString(R.string.getting_track_info));
        fetchProgress.setIndeterminate(true);
        // Cancelling aborts a running lookup and removes the dialog so the next request builds it
        // again; with no task running, the cancel only dismisses it.
        fetchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_FETCH_TRACK_INFO);
            }
          }
        });
        return fetchProgress;
      default:
        return super.onCreateDialog(which);
    }
  }

  /**
   * The share item is pinned to the toolbar with a share icon when shareVisible, otherwise
   * removed. The refresh item is kept only when refreshNeeded, and a spinner requested before the
   * menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();

    mi.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          int iconId = R.drawable.ic_share_black_24dp;
          item.setIcon(iconId);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * The content ad is loaded again into the same layout after a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Cancels a running lookup, stops blinking and drops the service reference; unbinding itself
   * happens in onStop.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle items work without a playlist; repeat items need one and otherwise fall through to the
   * superclass. A refresh saves the list position before the manager rebuilds the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;

        break;
      case R.id.refresh:
        savePlaybackPrefs();
        refreshPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // Share text prefers the service's now-playing text unless it is the no_track string, with
        // a live stream's uri appended; without a current service track it falls back to the local
        // playlist's current item, and an empty result becomes listening to the app name.
        String listenText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
          String msg = audioService.getNowPlayingText();
          if (msg != null  &&  msg.length() > 0  &&  !msg.equals(getString(R.string.no_track))) {
            listenText = getString(R.string.listening_to, msg);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            if (track.type.isLiveStream()) {
              if (listenText.length() > 0) {
                listenText = listenText + " ";
              }
              listenText = listenText + track.uri;
            }
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              listenText = buildListeningText(playlist.getCurrentItem());
            }
          }
        }


        if (listenText.length() == 0) {
          listenText = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
        startActivity(shareIntent);

        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent caseIntent = new Intent(audioService.getStopAction(),
                                  null, Radio111203.this,
                                  audioService.getClass());
          startService(caseIntent);
        }
        handled = true;
        break;
    }
    if (handled) return true;
    else {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * List position and playback state are saved whenever the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPrefs();
    retainingConfig = false;
  }

  /**
   * For the progress dialog this starts the lookup that fits pendingTrack: stream statistics for a
   * live stream whose uri counts as new, an immediate stats-less dialog for other live streams, an
   * asset read for bundled tracks and a remote read otherwise. The task is kept in trackInfoTask
   * so cancelling or onDestroy can stop it. For the info dialog it fills each section and hides
   * the empty ones.
   */
  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);
    switch (which) {
      case DIALOG_FETCH_TRACK_INFO:
        final AudioItem track = pendingTrack;
        if (track != null) {
          if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
              pendingTrack = track;
              StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                @Override
                public void onResult(ShoutcastStats stats) {
                  fetchTrackInfo(track, stats);
                }
                @Override public void onError(String url, int errorCode) {}
              };
              StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoFetchCallback(this, track));
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { track.uri });
            }
            else {
              fetchTrackInfo(track, ShoutcastStats.empty());
            }
          }
          else {
            pendingTrack = track;
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                final String title = info == null ? "" : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
                trackInfoTask = null;
                pendingTrack = null;
                removeDialog(DIALOG_FETCH_TRACK_INFO);
                trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            if (track.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoDisplayCallback(this, track));
              trackInfoTask = assetTask;
              try {
                String trackFileName = track.uri;
                // An asset uri is relative: with the folder set to RESOURCES_FOLDER, a uri
                // "song.mp3" is opened as RESOURCES_FOLDER + "/song.mp3"; a null or empty folder
                // leaves the uri as is.
                String folder = playlist != null ? playlist.folder : RESOURCES_FOLDER;
                if (folder != null && !"".equals(folder)) {
                  trackFileName = folder + "/" + trackFileName;
                }
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFileName) });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      fetchTrackInfo(track, ShoutcastStats.empty());
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoDisplayCallback(this, track));
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] { track.uri });
            }
          }
        }
        else {
          // Without a pending track there is nothing to fetch, and the progress dialog is removed
          // once this callback has returned.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_FETCH_TRACK_INFO);
              }
            });
          }
        }
        break;
      case DIALOG_TRACK_INFO:
        // Each optional section, artist, album, year, stream stats and description, shows its
        // heading, divider and text only when the text is non-empty and hides all three otherwise;
        // a missing title shows the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (txt != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              txt.setText(trackInfoTitle);
            } else {
              txt.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Only set values if there is metadata
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (txt != null) {
              txt.setText(trackInfoArtist);
              txt.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (txt != null) txt.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          txt = (TextView)trackInfoView.findViewById(R.id.album_text);
          // Only set values if there is metadata
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (txt != null) {
              txt.setText(trackInfoAlbum);
              txt.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (txt != null) txt.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          txt = (TextView)trackInfoView.findViewById(R.id.year_text);
          // Only set values if there is metadata
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (txt != null) {
              txt.setText(trackInfoYear);
              txt.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (txt != null) txt.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          // Only set values if there is metadata
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (txt != null) {
              txt.setText(trackInfoShoutcast);
              txt.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (txt != null) txt.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          txt = (TextView)trackInfoView.findViewById(R.id.description_text);
          // Only set values if there is metadata
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (txt != null) {
              txt.setText(trackInfoDescription);
              txt.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the description has been laid out, restoring
              // the offset saved in onSaveInstanceState, or 0 for a new dialog.
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (txt != null) txt.setVisibility(View.GONE);
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code says which sound type to set and the stored row says which track. A denial,
   * or an empty result as delivered when the request is interrupted, sets nothing. The pair is
   * reset afterwards for every code, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, SOUND_RINGTONE);
        }
        break;

      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, SOUND_NOTIFICATION);
        }
        break;

      case REQUEST_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingItemIndex, SOUND_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on return: after an expansion the manager is asked to
   * expand again, after a save the file is reloaded with a one-day max age, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio111203_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DAY_MILLISECS);
      }
    }
  }

  /**
   * True when this playlist is the one loaded in the service, whether or not it is actually
   * playing.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is keeping state; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    Object object = null;
    object = super.onRetainCustomNonConfigurationInstance();
    return object;
  }

  /**
   * The scroll offset is read from the live dialog view only while it is showing; otherwise the
   * key is not written and onCreate falls back to 0. Every key here must match the one read in
   * onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sview = trackInfoView.findViewById(R.id.scrollview);
      if (sview != null) {
        trackInfoScrollY = sview.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }


  /**
   * Binds the service with a START intent unless a bind is already done or pending, registers the
   * three local receivers that onStop removes, and brings the controls up to date from whatever
   * service is still referenced.
   */
  @Override
  protected void onStart() {
    super.onStart();

    Intent startIntent;

    playbackMode = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                               null, Radio111203.this,
                               AudioService.class);
      startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
      bindService(startIntent,
                  audioConnection, BIND_AUTO_CREATE);
    }

    // The audio receiver listens for state, now-playing text, position, track and error
    // broadcasts.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  protected boolean isParentReachable() {
    boolean reachable = activityHelper.isReachable(this, "material");
    return reachable;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return Radio111203.this.getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  /**
   * A swatch of -1 leaves the control bar background as it is; bestTextColor goes to
   * applyToolbarColors, where -1 again means falling back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int bestTextColor) {
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(swatchColor);
    }
    applyToolbarColors(bestTextColor);
  }

  @Override
  protected boolean isDetailActivity() {
    boolean detailActivity = false;
    return detailActivity;
  }

  @Override
  protected boolean isToolbarEnabled() {
    boolean enabled = true;
    return enabled;
  }
  /**
   * The playlist is saved here unless the manager is loading or expanding. Playback
   * continues, because only the connection is unbound. serviceBinding is reset so that onStart
   * binds again. Receivers are unregistered to pair with their registration in onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio111203_PlaylistManager.isLoadingOrExpanding(this)) {
      savePlaylist();
    }
    // Interrupting the background pass is allowed; a cancelled pass does not refresh the list.
    if (cacheTask != null) {
      cacheTask.cancel(true); // Allow interrupting the work.
      cacheTask = null;
    }
    // unbindService is also called while a bind is only pending, which withdraws that request.
    if (serviceBound || serviceBinding) {
      // Don't stop the playback, just unbind our service connection
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The progress loop is removed from both views it may be posted on, and the cached views are
    // dropped so they are looked up again after a restart.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Refreshes the title, time and play controls only while the service holds this playlist. The
   * title is replaced only when trackTitleView is null, after playTrack or onStop dropped it. The
   * progress loop is removed before posting, so this call does not leave a second copy pending.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setCurrentTime("0:00");
      }
      updatePlayControls(audioService.isPlaying());
    }
  }


  /**
   * Ignores every broadcast while the service holds another playlist. A state change updates the
   * controls and the blinking of the time label, then redraws the list so rows reflect the new
   * state; position broadcasts move the seek bar and time; errors show their message as the title;
   * TRACK_CHANGED has no effect.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant, since valueOf throws otherwise.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
        switch (newState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // On Stopped the seek bar is looked up if needed and reset, play shows again, and the
          // title is cleared unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayControls(false);

            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (statusText != null
                && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitle(""); // Clear status text
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayControls(true);

            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updatePlayControls(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A real text is blanked while the service is stopped,
        // unless the title already shows no_track, so a stopped player does not keep a stale name.
        if (title == null  ||  title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && statusText.equals(getString(R.string.no_track)) == false) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
          && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * For PLAYLIST_LOADED and PLAYLIST_EXPANDED, useForService is decided before playlist is
   * replaced, by comparing the service's playlist with the old one. The new playlist gets the
   * stored repeat mode and the current shuffle mode.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A loaded playlist is reconciled with the service, shown, and saved again, and the service
      // is handed it when it had no playlist or the same one. The blinking time label stops if
      // that playlist turns out to be paused.
      if ("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean useForService = false;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          useForService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // getShuffleMode runs while playlist still holds the old object, so without a stored
        // preference the old playlist's mode carries over.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio111203_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          setupList();
          savePlaylist();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      } else if ("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
        // A failed load rebuilds the playlist from the resource arrays.
        refreshPlaylist();
      } else if ("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        // An expanded playlist goes through the same steps as a loaded one except saving, and the
        // spinner is hidden whether or not a playlist came back.
        boolean useForService = false;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          useForService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio111203_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          setupList();
          if (useForService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshIndicator();
      } else if ("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenvanix.washingtonusa.Radio111203.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant; only an expansion error needs the
        // spinner hidden, while load and save errors are ignored.
        String msg = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
        if (msg != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(msg);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

    //
    // Implements the callback to display the trackinfo popup
    //
    static final class TrackInfoDisplayCallback implements TrackInfoCallback
    {
    	/**
    	 * Holds the activity directly, so the callback keeps it alive until the lookup ends.
    	 */
    	final Radio111203 radio;
    	final AudioItem item;

    	TrackInfoDisplayCallback(Radio111203 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	/**
    	 * Removes the progress dialog (3, DIALOG_FETCH_TRACK_INFO) and shows the info dialog (2,
    	 * DIALOG_TRACK_INFO). The title always comes from the item, not from the fetched info;
    	 * artist, album and year come from the info or are blank when it is null, and the stream
    	 * section is blank.
    	 */
    	@Override
    	public final void onTrackInfo(TrackInfo info)
    	{
    		radio.removeDialog(3);
    		radio.updateTrackPlaying();

    		radio.trackInfoTitle = this.item.title;
    		if ( info != null )
    		{
    			radio.trackInfoArtist = info.artist;
    			radio.trackInfoAlbum = info.album;
    			radio.trackInfoYear = info.year;
    		}
    		else
    		{
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = this.item.description;

    		radio.updateTrackInfoBuffering();

    		radio.showingTrackInfo = true;
    		radio.updateTrackInfoBuffering();
    		radio.showDialog(2);
    	}
    }

    //
    // Error popup runnable
    //
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	/**
    	 * Removes the progress dialog and shows a long toast saying the track info could not be
    	 * read.
    	 */
    	final Radio111203 radio;

    	TrackInfoErrorRunnable(Radio111203 radio)
    	{
    		this.radio = radio;
    	}

    	@Override
    	public final void run()
    	{
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
