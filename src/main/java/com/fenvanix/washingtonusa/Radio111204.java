/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps the controls, seek bar and title in step with the service through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by Radio111204_PlaylistManager, whose broadcasts return the result through
 * PlaylistManagerReceiver. Per-track context menu entries set ringtone, notification or alarm
 * sounds after a write-settings step and then a storage-permission step, share a description, show
 * a track info dialog fed by background lookups, and drive downloads through AudioCacheService.
 * Binding and receiver registration happen in onStart and are undone in onStop, while shuffle and
 * repeat choices are stored in shared preferences and pushed to both the local and the service
 * playlist.
 */
package com.fenvanix.washingtonusa;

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
import android.media.RingtoneManager;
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
 * Receives taps from the player buttons and the shuffle and repeat indicators through onClick, and
 * row taps and row context menus through the PlaylistAdapter listener interfaces; updateAdapter
 * constructs the adapter with this activity as both listeners.
 */
public class Radio111204 extends AndromoActivity implements View.OnClickListener,
                                                          PlaylistAdapter.ItemClickListener,
                                                          PlaylistAdapter.ContextMenuListener

{
  /**
   * Keys for the instance-state Bundle. onSaveInstanceState writes each of them (the pending
   * lookup item only when one exists, the scroll offset only while the dialog shows) and onCreate
   * reads them back, so renaming one breaks restoring after rotation or process recreation.
   */
  private final static String STORED_LAST_BAD7_HTML = "LastBad7Html";
  private final static String STORED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String STORED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String STORED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String STORED_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String STORED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String STORED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String STORED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String STORED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String STORED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private final static String STORED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String STORED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private final static String STORED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private final static String STORED_STATUS_TEXT = "StatusText";

  private static boolean sEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
   * passing the string "material".
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * -1 means not yet known; onCreate replaces it with AppInfo.getAccentColor, and both share paths
   * pass it to AppInfo.getAppName when building the fallback text.
   */
  int accentColor = -1;

  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the Bundle and reapplied in onCreate; AudioServiceReceiver compares it with the no_track
   * string to decide whether to blank the title.
   */
  private String statusText;
  private int swatchColor;

  /**
   * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
   * point at the service after an unexpected disconnect; each caller tests it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Filled by cacheConnection; when it is null the delete and download menu actions fall back to
   * starting AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
   * onSaveInstanceState to capture the description scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the description inside the track info dialog; restored by a posted scrollTo
   * in onPrepareDialog and reset to 0 whenever showTrackInfo produces new content.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog, written by showTrackInfo and saved in the Bundle so a
   * recreated activity can show the same dialog again.
   */
  String trackInfoTitle;

  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;

  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose track info is being fetched; non-null means progress dialog 3 is in use. It is
   * saved as a Parcelable, and showTrackInfo, clearTrackInfo, the dialog's cancel listener and
   * onDestroy reset it.
   */
  AudioItem pendingItem;
  /**
   * Background lookup running for pendingItem; cancelled with interruption when the progress
   * dialog is cancelled or the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Uri of the last live stream whose statistics came back null or empty; hasNewHtml returns false
   * for that uri, so onPrepareDialog shows empty statistics instead of querying again. Volatile
   * makes writes visible across threads.
   */
  volatile String lastBadHtml;

  /**
   * True when the track list comes from the playlist manager instead of being built in place; it
   * decides whether onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Set only for a fresh launch that did not come from a notification; consumed by
   * onServiceConnected or updateAdapter, whichever first has both the playlist and the service.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
   * cleared at the end of onPause.
   */
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action captured by onCreateOptionsMenu; null while the menu is not built or when the
   * refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Pending request to start the refresh spinner, set by startRefreshAnimation when refreshItem
   * does not exist yet and honoured once onCreateOptionsMenu finds the item.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh action stays in the options menu; true for expandable playlists.
   */
  private boolean needRefresh;

  /**
   * True while the track info dialog is meant to be on screen; its buttons clear it and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  private CacheBinding cacheServiceHandle;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index held across the
   * write-settings screen and the storage permission prompt; -1 in either means nothing is
   * pending, and the flows reset both when they finish or are declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;

  /**
   * Single Toast reused by showToast so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * Replaced in applyToolbarColor, which onCreate calls with -1; toolbarColor tints the play,
   * pause and stop icons and the title and time text, and toolbarAccentColor is derived from it.
   */
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;

  /**
   * serviceBound is true between connection and disconnect; bindRequested marks a bindService call
   * whose connection may not have arrived yet, so onStart does not bind twice and onStop unbinds
   * in either case.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareAsAction = true;


  /**
   * Visibility the next blink tick applies to the time text.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that constructs the activity, the main thread; used to post dialog and
   * track info work so it runs after the current callback returns.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; onCreate discards
   * it unless autoPlayPending is set.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binding started in onStart or playTrack and reconciles the service's
   * playlist with this screen's.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      // The service arrives through the binder's serviceReference; its get() result is tested for
      // null below before the service is used.
      audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
      serviceBound = true;
      
      updateNowPlayingUi();

      // Resumes blinking the time when the service is paused on this playlist, so a re-bound
      // screen shows the paused look.
      if (audioService != null && isPlaylistActive())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
            blinker.start();
        }
      }
      
      // Playlist hand-off: a missing or empty service playlist receives ours; an equal one
      // replaces ours so index and state follow live playback; a different non-empty one is left
      // alone and ours is not pushed.
      if (playlist != null && audioService != null)
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean useOurPlaylist = false;
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
        {
          useOurPlaylist = true;
        }
        else
        {
          // Adopting the service's instance keeps the list highlight and the service's current
          // index in one object; the adapter is re-pointed at it so rows show the live state.
          if (playlist.isSamePlaylist(audioServicePlaylist))
          {
            playlist = audioServicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(audioServicePlaylist);
          }
        }

        if (useOurPlaylist)
        {
          audioService.setPlaylist(playlist);

          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        
        // An explicit AutoPlayTrack wins over the general auto-start and plays without checking
        // the service state; both flags are then cleared so a reconnect does not replay it.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // Track 0 starts only when nothing of ours is running: the service is stopped, or paused
          // on a different playlist. For example, a service paused on this same playlist keeps its
          // position.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    
    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is dropped; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
      cacheBound = true;

      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio111204_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag and the handle are cleared here; audioCacheService keeps its reference and
      // callers still test it for null.
      cacheBound = false;
      cacheServiceHandle = null;
    }
  };

  /**
   * Each tick applies blinkVisible to the time text and flips it, so the time flashes while
   * paused; the receiver starts it on Paused and stops it, forcing the text visible, on Stopped,
   * Preparing and Playing.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Refreshes the seek bar and elapsed time from the service and reposts itself once a second
   * while the service reports playing; when playback stops the chain ends by itself. A position of
   * -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int curPos = audioService.getPosition();
          if (curPos != -1)
          {
            seekBar.setProgress(curPos);
            setTimeText(TimeFormatter.format(curPos));
          }
          else 
          {
            seekBar.setProgress(curPos);
            setTimeText("0:00");
          }

          
          // Reposted on the same view it updated; onStop removes the callbacks from both the seek
          // bar and the time view, which ends the chain.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          // Without a seek bar only the time text is updated, and the chain continues on
          // timeCurrentView.
          int curPos = audioService.getPosition();
          if (curPos != -1)
          {
            setTimeText(TimeFormatter.format(curPos));
          }
          else
          {
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Second step of setting a ringtone, notification or alarm sound. The request is recorded first
   * so the asynchronous permission answer can finish it; without WRITE_EXTERNAL_STORAGE it shows
   * the rationale dialog or asks directly, and onRequestPermissionsResult completes the job. With
   * the permission held, code 1, 2 or 3 maps to the matching RingtoneManager type and the service
   * starts at once.
   */
  private void setAudioWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String dlgMessage = getString(R.string.file_save_permission_request);
        showPermissionDialog(dlgMessage, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // The prompt carries pendingRequestCode, so onRequestPermissionsResult can tell which
            // sound type to set.
            case DialogInterface.BUTTON_POSITIVE:
              // Request permission
              ActivityCompat.requestPermissions(Radio111204.this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRequestCode);
              return;
            // Declining clears the pending pair so a later permission result or settings return
            // does not replay it.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, 
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // Request permission
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
        // Next attempt will be handled by the onRequestPermissionsResult callback
        return;
      }
    }
    else
    {
      // Any other code sets nothing but still clears the pending pair below.
      switch (requestCode)
      {
        case 1:
        {
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2:
        {
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3:
        {
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * A position of -1 means RecyclerView's NO_POSITION, a row that is no longer bound, so negative
   * positions are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Each entry carries the row position as its item id and
   * the action as its group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected decodes. Nothing is added for an index the playlist rejects.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      
      
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      
      
      // The ringtone entry needs both its allowed flag and a device that reports a phone type; the
      // other sound entries need only their flag.
      if (ringtoneAllowed && isTelephonyAvailable())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
  
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds share text for one item. With a title it adds album, artist and year in brackets, album
   * first when present, then the uri if shareable; without a title it falls back to the uri.
   * Example: title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)", which
   * is then placed in the listening_to string. A null item, or one with no title and no uri, gives
   * "".
   */
  private String describeItem(AudioItem item)
  {
    String trackTitle = "";
    if (item != null && item.title != null && item.title.length() > 0)
    {
      trackTitle = item.title;
      
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      
      if (hasAlbum || hasArtist || hasYear)
      {
        trackTitle += " (";
        if (hasAlbum)
        {
          trackTitle += album;
          if (hasArtist)
          {
            trackTitle += ", " + artist;
          }
          if (hasYear)
          {
            trackTitle += ", " + year;
          }
        }
        else
        {
          if (hasArtist)
          {
            trackTitle += artist;
            if (hasYear)
            {
              trackTitle += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackTitle += "" + year;
          }
        }
        
        
        trackTitle += ")";
      }

      // Only titled items get the uri appended after a space; the uri-only branch below does not
      // test hasShareableUri.
      if (item.hasShareableUri())
      {
        if (trackTitle.length() > 0)
          trackTitle += " ";

        trackTitle += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0)
    {
      trackTitle = item.uri;
    }

    // The result is wrapped in listening_to, or empty when the inner text is empty.
    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
  }

  /**
   * Works out toolbarColor and toolbarAccentColor and tints the player controls. An argument of -1
   * takes the text color of the toolbar theme, leaving toolbarColor unchanged when that theme
   * attribute resolves to 0; the accent comes from ThemeUtils.getSecondaryColor on the final
   * toolbarColor, or equals it when there is no toolbar theme.
   */
  private void applyToolbarColor(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      // Fall back to the color used by the theme
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        int windowBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.toolbarColor = windowBackgroundColor;
      }
    }
    else
    {
      this.toolbarColor = toolbarColor;
    }

    this.toolbarAccentColor = this.toolbarColor;
    
    
    // Fall back to the color used by the theme
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      int accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
      this.toolbarAccentColor = accentColor;
    }
    
    // Each control is looked up afresh and skipped when absent, since the controls stub may not
    // have produced it.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(this.toolbarColor);
    }

    TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setTextColor(this.toolbarColor);
    }
    
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio111204_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the return from the system write-settings screen opened by
   * requestWriteSettingsThenSet. If writing is now allowed and a request is still pending, the
   * flow moves on to the storage permission step; otherwise the pending pair is cleared. The
   * superclass sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // 50: returning from the write settings screen
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
  
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Handles the player bar and the shuffle and repeat indicators. Play, pause and stop do nothing
   * until the service is bound; previous and next drive the service when it plays this playlist
   * and otherwise only move the local cursor.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play installs this screen's playlist in the service, even if another one was playing,
          // then starts it at our current index.
          audioService.setPlaylist(playlist);

          audioService.playerType = 3;

          // Action names and target class come from the bound instance, so startService reaches
          // that same service.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the index falls back to 0.
          intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // We can move through the playlist even if the service isn't playing it
        if (isPlaylistActive())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {

          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
        if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts
        // as OFF.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Decodes context menu entries: the item id is the row position and the group id the action.
   * Playback, cache, sound and share actions all work on that position in this screen's playlist;
   * an id of -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position != -1)
    {
      int groupId = item.getGroupId();

      // Group 6: track info
      if (groupId == 6)
      {
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
          {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
        return true;
      }

      boolean trackEvent = false;
      Intent intent = null;
      switch (groupId)
      {
        // Groups 14 and 15 both play the tapped row and count as a tracked event.
        case 14:
        case 15:
          playTrack(position);
          trackEvent = true;
          break;
        // Setting a sound is two-step: when writing system settings is not yet allowed, the
        // settings screen is requested first and onActivityResult resumes with the same code and
        // position.
        case 1:
        {
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
              setAudioWithPermission(1, position);
            else
              requestWriteSettingsThenSet(1, position);
          }
          break;
        }
        case 2:
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
              setAudioWithPermission(2, position);
            else
              requestWriteSettingsThenSet(2, position);
          }
          break;
        }
        case 3:
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
              setAudioWithPermission(3, position);
            else
              requestWriteSettingsThenSet(3, position);
          }
          break;
        }
        // Share sends plain text built by describeItem, with the app name filling in when the item
        // yields no text; the send activity starts only when an intent was built.
        case 4:
        {
          if (shareAllowed)
          {
            if (playlist != null)
            {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null)
              {
                String trackTitle = describeItem(selectedItem);
                if (trackTitle.length() == 0)
                  trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if (intent != null)
              startActivity(intent);
          }
          break;
        }
        // Unlisted groups go to the superclass and skip the analytics step; the default label's
        // place among the cases does not matter in a Java switch.
        default:
          return super.onContextItemSelected(item);
        // Group 19 deletes the row's cached file, directly when the cache service is bound and by
        // a DELETE intent otherwise.
        case 19:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteCachedFile(item2.uri);
              }
              else
              {
                intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                
                startService(intent);
              }
            }
          }
          break;
        }
        // Cancelling a download needs the bound cache service; there is no intent fallback here.
        case 13:
        {
          if (playlist != null && audioCacheService != null)
          {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null)
            {
              audioCacheService.cancelDownload(item2.uri);
            }
          }
          break;
        }
        // Group 12 downloads without playing, and only for downloadable items that are not live
        // streams.
        case 12:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(item2.uri);
              }
              else
              {
                intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                
                startService(intent);
              }
            }
          }
          break;
        }
        // Group 11 downloads a track and then plays it. It builds a play intent for AudioService
        // carrying index, player type, playlist id, the manager's action prefix, title and a
        // PendingIntent that loads the saved playlist, wraps it in a PendingIntent, and passes
        // that to the cache service or to a DOWNLOAD intent with AUTOPLAY set.
        case 11:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
            {
              // A new request code per call matters: PendingIntent.getService hands back an
              // existing token when request code and intent match, extras not compared, and with
              // flags 0 that token keeps its old extras.
              int notificationId = RequestCodes.next();
              
              Playlist downloadPlaylist = playlist;
              int trackIndex = position;
              String title = item2.title;
              
              Intent playIntent = new Intent(
                  "com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
              
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
              
              if (downloadPlaylist != null)
              {
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", downloadPlaylist.id);
              }
              
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", 
                  Radio111204_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty())
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
              
              Intent loadPlaylistIntent = Radio111204_PlaylistManager.createLoadIntent(this, "Radio111204_playlist.json");
              PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, 
                  RequestCodes.next(), 
                  loadPlaylistIntent, 0);
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
              
              PendingIntent callbackIntent = PendingIntent.getService(this, 
                  notificationId, 
                  playIntent, 
                  0);
              
              // If no PendingIntent came back, an error toast is shown and the method returns
              // before the analytics step.
              if (callbackIntent != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(item2.uri, false, true, callbackIntent);
                }
                else
                {
                  intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                  intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                  intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", callbackIntent);
                  
                  startService(intent);
                }
                trackEvent = true;
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          break;
        }
        // Groups 16 and 17 pause or stop only when the service plays this playlist and the tapped
        // row is its current index; other rows are ignored.
        case 16:
        {
          if (audioService != null && playlist != null)
          {
            boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (forThisPlaylist)
              forThisPlaylist = playlist.isCurrentIndex(position);
            
            if (forThisPlaylist)
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 17:
        {
          if (audioService != null && playlist != null)
          {
            boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (forThisPlaylist)
              forThisPlaylist = playlist.isCurrentIndex(position);
            
            if (forThisPlaylist)
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        // Group 18 resets the row's saved progress to 0 through setProgress2, first stopping
        // playback when the row is current in the playing playlist; the list redraws only when
        // something changed.
        case 18:
        {
          if (audioService != null && playlist != null)
          {
            boolean needUpdate = false;
            boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (forThisPlaylist)
              forThisPlaylist = playlist.isCurrentIndex(position);
            
            if (forThisPlaylist)
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();

              if (audioCacheService != null)
                audioCacheService.setProgress2(playlist.getUri(position), 0);
              needUpdate = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              needUpdate = true;
            }
              
            if (needUpdate)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        }
      }
      
      // Analytics helpers are called only for play-type actions.
      if (trackEvent)
      {
        getEventName();
        getActivityTitleForAnalytics();
      }
        
      return true;
    }
    
    // OK, we haven't handled it, let our super class handle it
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen: inflates the player controls, wires buttons and the list, restores dialog
   * and status state from the Bundle, decides auto-play, then asks the playlist manager for the
   * list or builds it from resource arrays at once. audioService is still null here because
   * binding starts in onStart, so auto-play waits for onServiceConnected.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio111204_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are looked up only if not already cached.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that content changes do not alter its own size, so it can skip full
    // relayouts.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (accentColor == -1)
      accentColor = AppInfo.getAccentColor(this);
    
    // True when the dialog was showing or a lookup was in progress; it keeps the playlist load
    // below at a max age of 0.
    boolean hasTrackInfoState = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(STORED_SHOWING_TRACK_INFO);
      if (showingTrackInfo)
        hasTrackInfoState = true;
      
      lastBadHtml = savedInstanceState.getString(STORED_LAST_BAD7_HTML);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(STORED_GETTING_TRACK_INFO);
      if (pendingItem != null)
        hasTrackInfoState = true;
      
      trackInfoTitle = savedInstanceState.getString(STORED_TRACK_INFO_TITLE);

      trackInfoAlbum = savedInstanceState.getString(STORED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STORED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STORED_TRACK_INFO_YEAR);

      trackInfoShoutcast = savedInstanceState.getString(STORED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STORED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STORED_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STORED_STATUS_TEXT);
      // The title goes through setTrackTitle so statusText and the view agree.
      if (statusText != null)
        setTrackTitle(statusText);
      
      
      refreshSpinning = savedInstanceState.getBoolean(
          STORED_START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(STORED_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STORED_PLAYLIST_IS_EXPANDABLE);
    }
    
    boolean startedFromNotification = false;

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      startedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    // Auto-play is only for a brand-new launch; a restored activity or one opened from the
    // playback notification discards AutoPlayTrack, so rotating or returning does not restart
    // playback.
    autoPlayPending = savedInstanceState == null && !startedFromNotification;
    if (!autoPlayPending)
      autoPlayTrack = -1;

    // When the manager is already loading, its broadcast will deliver the list; otherwise the list
    // is requested or built here.
    if (!Radio111204_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio111204_track_types, R.array.Radio111204_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        long maxAgeMilliSecs = 0;
        // Example: a fresh start without track info state passes 86400000 ms (one day); with the
        // dialog showing or a lookup pending the max age stays 0.
        if (!showingTrackInfo && !hasTrackInfoState)
          maxAgeMilliSecs = 86400000L;
          
        loadPlaylist(maxAgeMilliSecs);
      }
      else
      {
        // A non-expandable list is built directly from the track resource arrays, using the class
        // name as the playlist id and the stored shuffle order, and goes straight to the adapter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111204/radio_playlist_482854_504518_111204";
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio111204_track_files,
            R.array.Radio111204_track_titles, R.array.Radio111204_track_descriptions,
            R.array.Radio111204_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistOrder();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
        updateAdapter();
      }
    }
    else
    {
      // On a fresh start the flags are computed here; after recreation they were already restored
      // from the Bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio111204_track_types, R.array.Radio111204_track_files);
        needRefresh = playlistExpandable;
      }
      
      // Shows the spinner now, or defers it until the menu exists.
      if (Radio111204_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor use the theme's toolbar text color until onToolbarSwatchReady
    // passes another one.
    applyToolbarColor(-1);
  }

  /**
   * Creates the two managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
   * while it is fetched. Their content is filled in onPrepareDialog, which runs before each
   * showing.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    
    switch (id)
    {
      // Track info
      case 2:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      // Getting track info
      case 3:
      {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling while a lookup runs stops it and removes dialog 3, so the next
            // showDialog(3) builds a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    
    return dialog;
  }

  /**
   * Share is pinned as an always-visible action with its icon, or removed when shareAsAction is
   * off. Refresh is kept only when needRefresh is set; capturing refreshItem here lets a deferred
   * spinner start at once.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareAsAction)
    {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup and the blink timer before the superclass tears down; unbinding from the
   * service already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    pendingItem = null;
    blinker.stop();
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves list position and player state and re-expands the
   * playlist; share builds text from the service's now-playing line, else from our current item;
   * shuffle and repeat entries store their mode without a toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    case R.id.refresh:
    {
      savePlaybackState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      return true;
    }
    case R.id.goto_current_track:
    {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }
    case R.id.share:
    {
      String trackTitle = "";
      // Example: a now-playing text "Artist - Song" goes into the listening_to string, then a
      // space and the uri follow when the current item has a shareable uri; the no_track
      // placeholder is not quoted.
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track)))
        {
          trackTitle = getString(R.string.listening_to, nowPlaying);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (currentItem.hasShareableUri())
          {
            if (trackTitle.length() > 0)
              trackTitle += " ";
            
            trackTitle += currentItem.uri;
          }
        }
      }
      else if (playlist != null)
      {
        // -1 means no current track, leaving the text empty for the app-name fallback.
        if (playlist.getCurrentIndex() != -1)
          trackTitle = describeItem(playlist.getCurrentItem());
      }

      if (trackTitle.length() == 0)
        trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_on:
    {
      setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
    {
      setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = true;
      break;
    }
    case R.id.stop:
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    }
    case R.id.repeat_mode_off:
    {
      // Repeat entries need a playlist; without one they count as unhandled and go to the
      // superclass.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_single:
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_all:
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }
    default:
      break;
    }

    // Unhandled items return whatever the superclass reports.
    if (!handled)
    {
      // If we didn't handle it, let our superclass handle it.
      boolean result = super.onOptionsItemSelected(item); 
      if (result)
        return true;
    }
    else
    {
      return true;
    }

    return false;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saves list position and player state each time the screen leaves the foreground.
    savePlaybackState();
    
    configChanging = false;
  }

  /**
   * Fills a managed dialog just before it shows. For 3 it picks a lookup for pendingItem: live
   * streams query stream statistics unless the uri matched the last failed query, assets are read
   * from the playlist's asset folder, and other items are fetched remotely. Direct and error paths
   * call showTrackInfo themselves; task results arrive through the callback objects passed to each
   * task.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    // Getting track info
    case 3:
    {
      final AudioItem item = pendingItem;
      if (item == null)
      {
        // With no item the dialog is removed in a posted runnable, after this callback has
        // returned.
        if (handler != null)
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        
        return;
      }
      
      if (item.type.isLiveStream())
      {
        // Example: if lastBadHtml equals this uri, no request is made and the dialog shows empty
        // statistics at once.
        if (hasNewHtml(item.uri))
        {
          pendingItem = item;
          
          StreamInfoTask.Listener metadataCallback = new StreamInfoTask.Listener()
          {
            @Override
            public void onResult(ShoutcastStats result)
            {
              if (result == null || result == ShoutcastStats.empty())
                lastBadHtml = item.uri;
              
              showTrackInfo(item, result);
            }
            @Override public void onError(String url, int errorCode) {}
          };
          
          StreamInfoTask metadataTask = new StreamInfoTask(new Radio111204$15(this, item));
          trackInfoTask = metadataTask;
          metadataTask.execute(new String[] { item.uri });
          return;
        }
        
        showTrackInfo(item, ShoutcastStats.empty());
        return;
      }

      pendingItem = item;
      
      TrackInfoCallback tagCallback = new TrackInfoCallback()
      {
        @Override
        public void onTrackInfo(TrackInfo result)
        {
          showTrackInfo(item, ShoutcastStats.empty());
        }
      };
      
      // Assets are opened as a file descriptor relative to the playlist folder. Example: folder
      // "Radio111204/radio_playlist_482854_504518_111204" and uri "a.mp3" give that folder
      // followed by "/a.mp3"; a null or empty folder leaves just "a.mp3".
      if (item.isAsset())
      {
        AssetInfoTask assetTask = new AssetInfoTask(new Radio111204$16(this, item));
        trackInfoTask = assetTask;
        try
        {
          String fileName = item.uri;
          String folder = playlist != null ? playlist.folder : "Radio111204/radio_playlist_482854_504518_111204";
          String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
          assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          return;
        }
        catch (IOException e)
        {
          // A missing asset clears the lookup state and still shows the dialog, posted, with only
          // the item's own title and description.
          e.printStackTrace();
          trackInfoTask = null;
          pendingItem = null;
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                showTrackInfo(item, ShoutcastStats.empty());
              }
            });
          }
          return;
        }
      }
      
      RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio111204$16(this, item));
      trackInfoTask = remoteTask;
      remoteTask.execute(new String[] { item.uri });
      return;
    }
    // Track info
    case 2:
    {
      // For 2 each section (artist, album, year, stream statistics, description) shows its
      // heading, rule and text only when the text is non-empty and hides all three otherwise; a
      // missing title shows track_has_no_title.
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
                ? trackInfoTitle : 
                  getString(R.string.track_has_no_title));
          } 
            
          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistRule = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
            if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistLabel != null) artistLabel.setVisibility(View.GONE);
            if (artistRule != null) artistRule.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
          }
          
          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumRule = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
            if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
            if (albumView != null)
            {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumLabel != null) albumLabel.setVisibility(View.GONE);
            if (albumRule != null) albumRule.setVisibility(View.GONE);
            if (albumView != null) albumView.setVisibility(View.GONE);
          }
          
          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearRule = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
            if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
            if (yearView != null) 
            {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearLabel != null) yearLabel.setVisibility(View.GONE);
            if (yearRule != null) yearRule.setVisibility(View.GONE);
            if (yearView != null) yearView.setVisibility(View.GONE);
          }
          
          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
            if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
            if (shoutcastView != null)
            {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
            if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
          }
          
          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionRule = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
            if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
            if (descriptionView != null) 
            {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView descriptionScroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (descriptionScroller != null)
              {
                // The scroll is posted so it runs after the text has been laid out; scrolling
                // earlier would have no content height to move through.
                descriptionScroller.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    descriptionScroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
            if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
          }
        }
      }
      
      return;
    }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);  
  }

  /**
   * Completes the storage-permission step started by setAudioWithPermission, using the track index
   * stored then. An empty grant array, which Android delivers when the prompt is interrupted,
   * counts as denied; the pending pair is cleared whatever the outcome, including codes passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, 
      final int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only manager-backed playlists are refreshed when the screen returns: an EXPANDED status
    // re-expands, SAVED reloads with a one-day limit, and other statuses leave the list alone.
    if (playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Radio111204_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // 24 * 60 * 60 * 1000 = 86400000 ms, which fits in int before being widened to long.
        final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
        loadPlaylist(MILLISECS_PER_DAY);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that a configuration change is under way before delegating.
    configChanging = true;
    Object savedObjects = super.onRetainCustomNonConfigurationInstance();
    return savedObjects;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the track info dialog and refresh state. The description's scroll is measured only
    // while the dialog shows; otherwise no offset is written and onCreate reads 0.
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable(STORED_GETTING_TRACK_INFO, pendingItem);
    }
    
    outState.putString(STORED_LAST_BAD7_HTML, lastBadHtml);
    
    outState.putBoolean(STORED_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View descriptionScroller = trackInfoView.findViewById(R.id.scrollview);
      if (descriptionScroller != null)
      {
        trackInfoScrollY = descriptionScroller.getScrollY();
        outState.putInt(STORED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    
    outState.putString(STORED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STORED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STORED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STORED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STORED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STORED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STORED_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
    outState.putBoolean(STORED_NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(STORED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STORED_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Binds to AudioService with BIND_AUTO_CREATE, which creates it if needed, unless a binding
    // exists or is pending, then registers the three local receivers. Each receiver is created
    // only when its field is null, and onStop unregisters and nulls them, so start and stop stay
    // paired.
    playerMode = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    { 
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    
    if (ringtoneReceiver == null)
    { 
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }
    
    if (playlistReceiver == null)
    { 
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
    
    updateNowPlayingUi();
  }


  
  /**
   * An expandable playlist is saved unless the manager is loading or expanding it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio111204_PlaylistManager.isLoading(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // bindRequested alone also leads to unbinding, because bindService registered the connection
    // even if onServiceConnected has not fired yet.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Stops the one-second progress chain on both views it may be posted to.
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }

    // Dropping the cached views makes the next lookups go through findViewById again.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }

  /**
   * @param swatch the color upon which other toolbar items are based (e.g. drawable icons)
   * @param toolbarTextColor the text color to use on the toolbar
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbarTextColor)
  {
    // -1 means no swatch, leaving the controls' background unchanged; the text color is applied
    // either way.
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.swatchColor);
    }
    
    applyToolbarColor(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }


  /**
   * True for a non-null uri that differs from the last one whose stream statistics failed.
   * Example: after a failed query for uri U, hasNewHtml(U) is false and any other uri gives true.
   */
  private boolean hasNewHtml(final String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Places the playlist in the manager's static slot, then asks the manager service to save it
   * under "Radio111204_playlist.json"; the PLAYLIST_SAVED broadcast that PlaylistManagerReceiver
   * listens for takes no action.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.action.SAVE", null, this, Radio111204_PlaylistManager.class);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111204_playlist.json");
    Radio111204_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * First step for setting a sound while the app may not write system settings: remembers the
   * request, explains in a dialog, and on OK opens the system write-settings screen for this
   * package with request code 50, which onActivityResult handles. Cancel or dismissal clears the
   * request.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    String dlgMessage = getString(R.string.write_settings_permission_request);
    showPermissionDialog(dlgMessage, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          // Request permission
          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          settingsIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
          startActivityForResult(settingsIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, 
    new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Sets the shuffle mode on our playlist and on the service's, which may be the same object,
   * stores its name under PLAYLIST_MODE for getPlaylistOrder, and shows the optional toast.
   */
  private void setPlaylistOrder(Playlist.ShuffleMode order, String showToast)
  {
    if (playlist != null)
      playlist.shuffleMode = order;
    Playlist audioServicePlaylist = null;
    if (audioService != null)
      audioServicePlaylist = audioService.getPlaylist();
    if (audioServicePlaylist != null)
      audioServicePlaylist.shuffleMode = order;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        String playlistOrderText = order.name();
        editor.putString("PLAYLIST_MODE", playlistOrderText);
        editor.commit();
      }
    }
    
    if (showToast != null && showToast.length() > 0)
      showToast(showToast);
  }
  
  /**
   * Repeat goes to the service through setRepeatMode and to our playlist directly; the stored
   * REPEAT_MODE name is reapplied whenever PlaylistManagerReceiver installs a loaded or expanded
   * list.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        String modeText = mode.name();
        editor.putString("REPEAT_MODE", modeText);
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Ends a track info lookup. The lookup fields are cleared at once; the dialog swap is posted to
   * the handler, where progress dialog 3 is removed, the texts are built and dialog 2 is shown.
   * Without usable stream statistics only the item's title and description are shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastStats result)
  {
    pendingItem = null;
    trackInfoTask = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          
          if (result == null || result == ShoutcastStats.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String newLine = System.getProperty("line.separator");
            
            trackInfoTitle = item.title;
            // Example: title "Station" and song "News" give "Station", two line separators, then
            // "News"; an empty song title leaves just "Station".
            if (result.getSongTitle().length() > 0)
              trackInfoTitle += newLine + newLine + result.getSongTitle();

            // Five lines: online or offline by a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : 
              R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + 
              getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, result.bitrate);
          }

          // Artist, album and year are blanked on every result, so those sections stay hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new result opens at the top of the description.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          
          hasNewHtml(item.uri);
        }
      });
    }
  }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

  private void setTrackTitle(final String title)
  {
    // Keeps statusText current even when the title view cannot be found, so the text survives
    // recreation.
    statusText = title;
    
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument; dismissal without
   * a button goes to the cancel listener.
   */
  private void showPermissionDialog(String message, 
      DialogInterface.OnClickListener clickListener, 
      DialogInterface.OnCancelListener cancelListener)
  {
    // The explanation is shown asynchronously; the permission is requested
    // again from the dialog's listeners.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Makes trackIndex current, then, if the adapter yields an item and audioService is set,
   * installs our playlist in the service and starts playback at that index. Nothing starts while
   * audioService is still null.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = trackAdapter != null ? (AudioItem)trackAdapter.getItem(trackIndex) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes updateNowPlayingUi, which sets the title only while
        // the view is uncached, refresh it.
        trackTitleView = null;
        
        // After an unexpected disconnect audioService is still set but serviceBound is false, so
        // the play intent is reused to bind again.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateNowPlayingUi();
        }
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // Named preference file holding PLAYLIST_MODE and REPEAT_MODE; savePlaybackState uses the
    // activity's own getPreferences file instead.
    return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistOrder()
  {
    // A stored mode name wins; without one the playlist's mode, then the service's, then
    // SEQUENTIAL is used. An unknown stored name makes valueOf throw IllegalArgumentException.
    String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode order = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (order == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    return order;
  }

  /**
   * Hands a freshly loaded list to the service while keeping its place. When the service holds a
   * separate object for the same playlist, the current index is carried over: kept if it still
   * points at the item the service plays, else found by item, then by uri. A service on a
   * different playlist is left untouched; one with no playlist simply receives the new list.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    if (audioService != null && loadedPlaylist != null)
    {
      Playlist audioListeningPlaylist = audioService.getPlaylist();
      if (audioListeningPlaylist != null)
      {
        Playlist.ensureInitialized();
        // Callers assign playlist to the loaded list first, so this compares the service's list
        // with the new one; when they are equal no index remapping is done.
        if (!audioListeningPlaylist.equals(playlist))
        {
          if (!audioListeningPlaylist.isSamePlaylist(loadedPlaylist))
            return;

          int trackIndex = audioListeningPlaylist.getCurrentIndex();
          // Example: if the old list's current index no longer holds the item the service plays,
          // and the loaded list has that item at index 6, index 6 becomes current in the loaded
          // list.
          if (trackIndex == -1 || 
              !AudioItem.areSame(audioListeningPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            // The previous index no longer matches, look up the item the service is playing
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null)
            {
              trackIndex = loadedPlaylist.indexOf(audioServiceItem);
              if (trackIndex == -1)
              {
                // We didn't have an exact match but try again with the URI only
                trackIndex = loadedPlaylist.indexOfUri(audioServiceItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          
          if (loadedPlaylist.isValidIndex(trackIndex))
            loadedPlaylist.setCurrentIndex(trackIndex);
        }
        
        // The loaded list takes over the service's playback state so row indicators match.
        loadedPlaylist.playerState = audioService.getState();
      }
      
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  private String getRingtoneTypeLabel(int type)
  {
    // Label for the three RingtoneManager types; any other type throws IllegalArgumentException.
    String typeText;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeText = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeText = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeText = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeText;
  }
  
  private void startSetRingtoneService(int trackIndex, int type)
  {
    // The external storage media is accessible
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem selectedItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
          selectedItem = playlist.getItem(trackIndex);
        
        if (selectedItem != null)
        {
          if (selectedItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
          getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void startRefreshAnimation()
  {
    // Expands the refresh action view as the spinner when the menu item exists; otherwise records
    // the request for onCreateOptionsMenu.
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else
    {
      // Start the animation as soon as we get the menu item
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation()
  {
    // The pending flag is cleared in both cases, so a spinner requested before the menu existed is
    // dropped too.
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    
    refreshSpinning = false;
  }
  
  private void updateNowPlayingUi()
  {
    // Refreshes title, time and play/pause buttons, but only when the service plays this playlist.
    // The title is set only while trackTitleView is uncached, and when playing the one-second
    // progress chain is restarted with any earlier post removed first.
    if (audioService != null && isPlaylistActive())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int position = audioService.getPosition();
        setTimeText(position != -1 ? 
            TimeFormatter.format(position) : "0:00");
  
        if (audioService.isPlaying())
        {
          if (timeCurrentView != null)
          {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setTimeText("0:00");
      }
      
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  private void savePlaybackState()
  {
    // Stores the first fully visible row (0 when RecyclerView reports -1 for none), the player
    // state name and the current index in the activity's preferences; updateAdapter reads
    // listIndex back to restore the scroll.
    if (layoutManager == null)
      return;
    
    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstItem == -1)
      firstItem = 0;

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", firstItem);

        
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playerState.name());
          
          int offset = playlist.getCurrentIndex();
          editor.putInt("currentTrack", offset);
        }
        

        editor.commit();
      }
    }
  }

  private void loadPlaylist(long maxAgeMillisecs)
  {
    // Asks the manager service to load "Radio111204_playlist.json" with the given age limit;
    // PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the list and
    // PLAYLIST_NOT_LOADED by expanding it.
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.action.LOAD", null, this, Radio111204_PlaylistManager.class);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111204_playlist.json");
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private boolean isPlaylistActive()
  {
    // True only when the service is bound and its playlist counts as the same playlist as ours;
    // most UI updates are gated on it.
    return audioService != null && playlist != null && 
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    boolean writeGranted = true;
    // Below API 23 writing system settings needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= 23)
    {
      writeGranted = Settings.System.canWrite(this);
    }
    
    return writeGranted;
  }

  private boolean isTelephonyAvailable()
  {
    // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
    // phone radio, returns false.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void expandPlaylist()
  {
    // Rebuilds the playlist from resources through the manager service. An expander with this
    // screen's folder, id and modes is built and stored in the manager, the intent carries the
    // resource array ids and the file name with SAVE_AFTER_EXPANDING, and the spinner starts;
    // PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111204_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio111204/radio_playlist_482854_504518_111204";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio111204_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111204_track_files);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111204_track_titles);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111204_track_descriptions);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111204_track_types);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111204_playlist.json");
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  private void updateAdapter()
  {
    // Creates the list adapter or re-points it at the current playlist, restores the saved scroll
    // row, then handles pending auto-play when the service is bound.
    if (recyclerView == null) 
    {
      return;
    }
    else if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
          R.layout.audio_list_row_radio111204));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    

    if (playlist != null && audioService != null)
    {
      // Example: with AutoPlayTrack 3 and the service stopped, track 3 plays; if the service is
      // playing, nothing starts but the request is still consumed.
      if (autoPlayTrack >= 0)
      {
        boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !forThisPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !forThisPlaylist))
        {
          playTrack(0);
        }
      }
      else
        return;

      autoPlayPending = false;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        
      }
      else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action))
      {
        
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
    
  }

  /**
   * Mirrors AudioService broadcasts into the player bar and ignores each one unless the service
   * plays this playlist. State changes switch buttons, blinking and time, then redraw the list so
   * row indicators follow; position, now-playing text and errors update the time or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
  
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistActive())
          return;
      
      
      if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
        // The state travels as the enum constant's name.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
        switch (newState)
        {
        
        case Stopped:
        {
          if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          
          updatePlayPauseButtons(false);
          if (blinker != null && timeCurrentView != null)
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
            
          // Stopping blanks the title unless it already shows the no_track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          
          break;
        }
          
        case Preparing:
        {
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if (blinker != null && timeCurrentView != null)
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          
          break;
        }
        
        case Playing:
        {
  
          updateNowPlayingUi();
          updatePlayPauseButtons(true);
          if (blinker != null && timeCurrentView != null)
          {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          
          break;
        }
  
        case Paused:
        {
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.start();
          
          break;
        }
        
        default:
          break;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else 
        {
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Otherwise, while the service is stopped, the
        // text is blanked when the title currently holds something other than no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
      {
        // Error messages replace the title; a missing message changes nothing.
        String errorMsg = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
        if (errorMsg != null)
          setTrackTitle(errorMsg);
      }
    }
    
  }



  private void setTimeText(String text)
  {
    // Looks the view up on first use and caches it; later calls reuse the cached view.
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
    
  }



  private static String getEventName()
  {
    // Returns "radio_event" on every call.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Applies results from the playlist manager. Loaded and expanded lists replace ours with the
   * stored repeat and shuffle modes, are synced into the service and shown; a list that cannot be
   * loaded is expanded from resources; among errors only ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean listening = false;
        if (audioService != null)
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();
          // Measured against the old playlist before it is replaced below: the service counts as
          // listening if it has no list or the same one.
          listening = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
        }
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        Playlist.ShuffleMode order = getPlaylistOrder();
     
        Playlist loadedPlaylist = Radio111204_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);

          updateAdapter();
          
          // The loaded list is saved straight back with the reapplied modes.
          savePlaylist();
          
          // listening can only be true when audioService was non-null above.
          if (listening)
          {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
              blinker.start();
          }
        }
        
        return;
      }
      else if ("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Try to expand since it looks like we have never been run before
        expandPlaylist();
      }
      else if ("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as the loaded case minus the save, since the expand request already asked for
        // one; the spinner stops even when no list came back.
        boolean listening = false;
        if (audioService != null)
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();
          listening = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
        }
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        Playlist.ShuffleMode order = getPlaylistOrder();
     
        Playlist loadedPlaylist = Radio111204_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);

          updateAdapter();
          
          if (listening)
          {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
        
        return;
      }
      else if ("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        
      }
      else if ("com.fenvanix.washingtonusa.Radio111204.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Loading and saving errors are ignored; an expanding error stops the spinner.
        String expanderState = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
        if (expanderState != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(expanderState);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              break;
          }
        }
      }
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }



  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Pause is visible only when playing and the service is on this playlist; in every other case
    // play is visible instead.
    boolean isPlaylistActive = isPlaying && isPlaylistActive();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
    {
      if (isPlaylistActive)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (isPlaylistActive)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Background pass that reconciles cache records with files on disk and with live playback,
   * returning whether anything changed so onPostExecute can redraw the list. It reaches the
   * playlist and both services through owner.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio111204 owner;
    
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean dirty = (Boolean)result;
      // Redraws only for a finished, non-cancelled pass that changed something.
      if (!isCancelled() && dirty && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] arg0)
    {
      boolean dirty = false;
      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if (owner.playlist != null && owner.audioCacheService != null)
      {
        boolean isCaching = NetworkUtils.isCacheAvailable();
        boolean isQueuing = NetworkUtils.isDownloadAllowed();

        if (owner.audioService != null)
        {
          boolean listening = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the current item.
          AudioItem item = listening ? owner.audioService.getCurrentItem() : AudioItem.empty();
          
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem playlistItem = owner.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              boolean playing = playlistItem.isSameAs(item);
            
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                // A record marked downloaded is cleared when caching is unavailable, it names no
                // file, or the file is gone.
                if (cacheItem.downloaded)
                {
                  if (!isCaching || owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
                      !new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())
                  {
                    owner.audioCacheService.setDownloaded(uri, false);
                    dirty = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (isCaching && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
                      new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())
                    owner.audioCacheService.setDownloaded(uri, true);
                  else
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  dirty = true;
                }
                
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when downloads are allowed, skipping live streams
                // and non-downloadable items.
                if (isQueuing && state == CacheItem.CacheState.QUEUED)
                {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                  {
                    owner.audioCacheService.downloadFile(playlistItem.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  if (!listening || !playing)
                  {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    dirty = true;
                  }
                }
              }  
              
              // The item now playing on this playlist gets STREAMING or PLAYING, or PAUSED when
              // paused, and marks the list dirty.
              if (listening && playing)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  dirty = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  dirty = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the player service only the file checks run; playback marks are left as they
          // are.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem playlistItem = owner.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
            
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!isCaching || owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
                      !new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())
                  {
                    owner.audioCacheService.setDownloaded(uri, false);
                    dirty = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (isCaching && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
                      new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())
                    owner.audioCacheService.setDownloaded(uri, true);
                  else
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  dirty = true;
                }
              }
            }
          }
        }
      }
      
      // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back to Boolean.
      return new Boolean(dirty);
    }
      
  }
}
