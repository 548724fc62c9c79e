/*
 * Shows a list of audio tracks in a RecyclerView and drives their playback through a bound audio
 * service, keeping the play, pause and stop controls, the track title and the elapsed time in step
 * with it. The playlist is either built at once from resource arrays or requested from the
 * playlist manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, the connection
 * callback hands the list to the service and may start playback, and onStop saves, cancels,
 * unbinds and unregisters in turn. The fields playlist, audioService, autoPlayTrack and
 * autoPlayPending are shared by these paths. The "set as sound" requests keep their target in
 * pendingRequestCode and pendingItemIndex across permission prompts, and the trackInfo fields feed
 * a managed dialog whose content is saved with the instance state so it survives rotation.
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
import java.lang.ref.WeakReference;

/**
 * Activity that displays and plays a playlist of audio tracks.
 */
public class Radio111189 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Obtained in onCreate and used by onStart and onStop to register and unregister the receivers,
   * so it must be set before the first onStart.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last swatch colour from onToolbarSwatchReady, which is applied as the background of
   * the music control row.
   */
  private int toolbarColor;

  /**
   * Service connection for getting runtime information about the track being played.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is cast to ServiceBinder and the service is read through its serviceReference;
      // the steps below check audioService for null before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // Runs before the playlist hand-off below, so it only redraws when the service already holds
      // a list that isSamePlaylist matches with ours.
      updatePlaybackViews();

      if (audioService != null) {
        // A paused service playing our list makes the elapsed time blink, the same signal that a
        // Paused broadcast gives in AudioServiceReceiver.
        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist service_playlist = audioService.getPlaylist();
        // An empty service gets our list with auto start off, so binding alone does not begin
        // playback.
        if (service_playlist == null || service_playlist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(service_playlist)) {
          // The activity adopts the service's instance, so both work on one object and a current
          // index or state set by the service is visible here.
          playlist = service_playlist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          // If our list has changed, then refresh it.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(service_playlist);
          }
        }

        // An explicit track from the AutoPlayTrack extra wins over autoPlayPending, and both are
        // cleared so the start happens once per creation.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          // Because && binds tighter than ||, this reads as stopped, or paused on a different
          // list; for example a service paused on this same list is left alone.
          if (audioService.isStopped() || audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // changeFile is called with the shared cache file name first, then loadIfNotMissing with
      // this activity's own file name.
      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio111189_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The listener is dropped with the connection, so it is not reused once the cache service
      // goes away.
      cacheListener = null;
    }
  };

  /**
   * Builds the share text for an item. With title "Song", album "A" and year "1999" the text is
   * "Song (A, 1999)", then a space and the uri when the item has a shareable uri. Without a title
   * the uri is used alone. A non-empty result goes through the listening_to format string.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean albumFlag = album != null && album.length() > 0;
        boolean artistFlag = artist != null && artist.length() > 0;
        boolean yearFlag = year != null && year.length() > 0;
        // The bracket lists the present fields in album, artist, year order separated by commas;
        // with only artist "B" and year "2001" the title "Song" becomes "Song (B, 2001)".
        if (albumFlag || artistFlag || yearFlag) {
          title += " (";
          if (albumFlag) {
            title += album;
            if (artistFlag) {
              title += ", " + artist;
            }
            if (yearFlag) {
              title += ", " + year;
            }
          }
          else if (artistFlag) {
            title += artist;
            if (yearFlag) {
              title += ", " + year;
            }
          }
          else if (yearFlag) {
            title += year;
          }
          title += ")";
        }
        text = title;
        // The uri is added only on the titled path and only when hasShareableUri is true, with one
        // space between title and uri.
        if (audioItem.hasShareableUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      }
      else {
        // An untitled item falls back to its uri alone, without the hasShareableUri check used
        // above.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    // An empty result is returned unformatted so callers can tell it apart and substitute the app
    // name instead.
    if (text.length() == 0) {
      return text;
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Receives playback broadcasts from the audio service and updates the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's list, so playback
      // started elsewhere does not change these controls.
      if (isServicePlayingPlaylist() == false) {
        return;
      }

      if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState and
        // NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // On pause the play button comes back and the time text starts blinking until a Playing,
          // Preparing or Stopped broadcast stops it.
          case Paused: {
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          }

          case Playing: {
            updatePlaybackViews();
            updatePlayPauseButtons(true);
            // The blinker may have left the time hidden, so it is stopped and the view forced
            // visible again.
            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }

          // Preparing shows the service's now playing text and resets the seek bar and time to
          // zero before the first position update arrives.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }

          case Stopped: {
            // onStop sets seekBar to null, so the view is looked up again here before its progress
            // is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (timeBlinker != null && timeCurrentView != null) {
              timeBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // The title is cleared unless it already shows the no_track string, so that message is
            // kept after a stop.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitle("");
            }
            break;
          }
        }
        // Every state change redraws the rows, since each row shows the playing state of its
        // track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is passed to TimeFormatter.format as given; the
          // seek bar is only moved when one has been found.
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the no_track string; a real text arriving after a stop is
        // blanked unless the title shows no_track, matching the Stopped case.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null && statusText.equals(getString(R.string.no_track)) == false
                  ) {
                text = "";
              }
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update
      }
      else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; an error broadcast without a message leaves the
        // title unchanged.
        String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
      }
    }

  }

  /**
   * Brings the cache states of the playlist items in line with the files on storage
   * and with what the audio service is currently playing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground and onPostExecute read it without a
     * null check.
     */
    Radio111189 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean downloads_changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // Storage and download readiness are read once per run and used for every item in the
        // loop.
        boolean storage_ready = NetworkUtils.isCacheAvailable();
        boolean queue_ready = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          // Playback states are only written when the service is on this list; otherwise the items
          // are compared with AudioItem.empty() instead of the service's current item.
          boolean playing_playlist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          AudioItem current_item =
              playing_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          // The loop checks isCancelled on each pass, so the cancel(true) in onStop ends the scan
          // early.
          for (int i = 0; i < n && isCancelled() == false; i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean current = item.isSameAs(current_item);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                // A downloaded entry whose file is missing, or whose storage is not ready, loses
                // only its downloaded flag and stays tracked.
                if (cache.downloaded) {
                  if ((storage_ready && activity.isCachedFilePresent(cache.fileName)) == false) {
                    // file is gone, so keep the entry but drop the storage
                    activity.audioCacheService.setDownloaded(uri, false);
                    downloads_changed = true;
                  }
                }
                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storage_ready && activity.isCachedFilePresent(cache.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  downloads_changed = true;
                }

                CacheItem.CacheState state = cache.state;
                // Queued items start downloading only when downloads are allowed, the item is
                // downloadable and it is not a live stream.
                if (queue_ready && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && item.type.isLiveStream() == false) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  // every playing item except the current one is stopped
                  if (playing_playlist == false || current == false) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    downloads_changed = true;
                  }
                }
              }

              // now the current track, but only if we are playing this playlist
              if (playing_playlist && current) {
                CacheItem.CacheState state;
                // The current item's state is taken from the player: STREAMING or PLAYING while
                // playing, PAUSED when paused; any other player state hits the continue and leaves
                // the entry as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                }
                else {
                  continue;
                }

                activity.audioCacheService.setStatus(uri, state);
                downloads_changed = true;
              }
            }
          }
        }
        else {
          // no audio service, so only clean up the cache
          int n = activity.playlist.size();
          for (int i = 0; i < n && isCancelled() == false; i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                if (cache.downloaded) {
                  if (storage_ready && activity.isCachedFilePresent(cache.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storage_ready && activity.isCachedFilePresent(cache.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                downloads_changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The flag tells onPostExecute whether any entry changed and the list needs a redraw.
      return new Boolean(downloads_changed);
    }

    @Override
    protected void onPostExecute(Object result) {
      // onPostExecute runs on the main thread; a cancelled task or an unchanged cache leaves the
      // list as drawn.
      Boolean downloads_changed = (Boolean) result;
      if (isCancelled() == false) {
        if (downloads_changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Receives messages from the playlist manager, to let us know when the playlist
   * has been loaded, expanded or saved.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
          action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // playlist; a service without a list also counts as a match.
        boolean auto_play = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The stored repeat mode defaults to OFF; valueOf throws if the stored string is not a
        // RepeatMode name.
        Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        // The manager hands the loaded list over through a static getter, not through the
        // broadcast extras.
        Playlist new_playlist = Radio111189_PlaylistManager.getLoadedPlaylist();
        if (new_playlist != null) {
          playlist = new_playlist;
          // A loaded list gets the stored repeat mode. Its shuffle mode comes from getShuffleMode.
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;

          // The service's list is synced first, so its current track carries over to the new list
          // before the adapter shows it.
          updateServicePlaylist(playlist);

          updateRecyclerAdapter();
          // The newly loaded list is written back at once through the manager's SAVE action.
          savePlaylist();

          if (auto_play) {
            // When auto_play holds the service is given the new list, so its next track comes from
            // the loaded data.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackViews();
          if (audioService != null) {
            // Same blink rule as in the connection callback, so a paused service still shows as
            // paused after a reload.
            if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
      action)) {
        // The attempt to load failed, so the list has to be refreshed.
        refreshPlaylist();
      }
      else if ("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like PLAYLIST_LOADED, except that no save is started here and the refresh
        // spinner is collapsed afterwards.
        boolean auto_play = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        Playlist new_playlist =
            Radio111189_PlaylistManager.getLoadedPlaylist();
        if (new_playlist != null) {
          playlist = new_playlist;
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;

          updateServicePlaylist(playlist);

          updateRecyclerAdapter();

          if (auto_play) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs whether or not a list came back, so the spinner stops after every expand result.
        hideRefreshAction();
      }
      else if ("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      }
      else if ("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, collapsing the spinner; loading and saving errors
        // change nothing on screen.
        String status_string = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
        if (status_string != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(status_string);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }

  }

  /**
   * Static and holding the activity through a WeakReference, so a posted runnable does not keep a
   * finished activity alive; if it is gone the run does nothing.
   */
  static class AssetErrorRunnable implements Runnable {
    private AudioItem item;
    private WeakReference<Radio111189> wrActivity;

    public AssetErrorRunnable(Radio111189 activity, AudioItem item) {
      this.wrActivity = new WeakReference<Radio111189>(activity);
      this.item = item;
    }

    public void run() {
      Radio111189 activity = wrActivity.get();
      if (activity != null) {
        activity.removeDialog(Radio111189.DIALOG_GETTING_TRACK_INFO);

        String message = null;
        // Live streams get the broadcast wording and other items the track wording.
        if (item.type.isLiveStream()) {
          message = activity.getString(R.string.error_unable_to_get_broadcast_information);
        }
        else {
          message = activity.getString(R.string.error_unable_to_get_track_information);
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    }

  }

  /**
   * Posted when the progress dialog is prepared with no pending item; it clears the field and
   * dismisses the dialog from the handler.
   */
  static class ClearPendingRunnable implements Runnable {
    private WeakReference<Radio111189> wrActivity;

    public ClearPendingRunnable(Radio111189 activity) {
      this.wrActivity = new WeakReference<Radio111189>(activity);
    }

    public void run() {
      Radio111189 activity = wrActivity.get();
      if (activity != null) {
        activity.pendingTrackInfoItem = null;
        activity.removeDialog(Radio111189.DIALOG_GETTING_TRACK_INFO);
      }
    }
  }

  /**
   * Context menu groups and permission request codes for the "Set as" features,
   * such as ring tone, notification, and alarm sound.
   */
  private static final int SET_AS_RINGTONE = 1;
  /**
   * The SET_AS values serve as context menu group ids and as permission request codes, so
   * onRequestPermissionsResult can map a grant back to its sound type.
   */
  private static final int SET_AS_NOTIFICATION = 2;
  private static final int SET_AS_ALARM = 3;
  private static final int SHOW_TRACK_INFO = 6;
  /**
   * Sound types passed to the ringtone service.
   */
  private static final int SOUND_TYPE_RINGTONE = 1;
  /**
   * Sound type values passed to SetRingtoneService; getSoundTypeName maps each to its display name
   * and throws for any other.
   */
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM = 4;
  /**
   * Managed dialog ids; TrackInfoErrorRunnable and TrackInfoFallbackRunnable pass the literals 3
   * and 2, which equal these two.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Both hold -1 when no request is open; they carry the request through the rationale dialog, the
   * permission prompt and the settings screen, and each exit path resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private static boolean enabled = true;
  /**
   * Replaced with the stored preference on each onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyColors; the start value of textColor stays when no
   * toolbar theme is found.
   */
  private int textColor = -536870913;
  private int accentColor = -536870913;
  /**
   * True while the track info dialog is meant to be shown; set false by its OK button or cancel,
   * and saved so the dialog is rebuilt after rotation.
   */
  boolean showingTrackInfo = false;
  private AudioService audioService;
  private AudioServiceReceiver receiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * serviceBinding is set when bindService is asked and serviceBound once connected; onStop
   * unbinds when either is set, so a bind still in progress is undone too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheBinding cacheListener;
  /**
   * These flags gate both the menu entries added in onCreateItemContextMenu and the matching
   * handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private boolean timeBlinkOn = false;
  /**
   * Each tick sets the time view to the current timeBlinkOn value and then flips it, so the
   * elapsed time alternates between visible and invisible.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = ! timeBlinkOn;
      }
    }
  });
  /**
   * May be replaced by the service's instance in the connection callback or by a list from the
   * playlist manager.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the main
   * thread.
   */
  private final Handler uiHandler = new Handler();
  private CacheSyncTask cacheTask;
  private MenuItem refreshMenuItem;
  /**
   * refreshPending records that the spinner was asked for before the menu existed;
   * needRefreshAction decides whether the refresh item stays in the menu.
   */
  private boolean refreshPending;
  private boolean needRefreshAction;
  int themeIndex = -1;
  /**
   * A track index to play once the service connects, or -1 for none; autoPlayPending asks for
   * track 0 instead.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;  // play 1st track when ready
  /**
   * True when the list comes from the playlist manager; enables the refresh action, the save on
   * stop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  private int rotation = -1;
  private View trackInfoView;
  /**
   * Content of the track info dialog, filled by setTrackInfo or TrackInfoFallbackRunnable and
   * saved in onSaveInstanceState.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose information is being looked up; it is parcelled on save so the lookup restarts
   * after rotation.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile makes a write from one thread visible to reads on another; isNewHtml compares uris
   * against this value.
   */
  volatile String lastBadHtml;
  private String statusText;
  private static AndromoActivity.ActivityHelper libraryHelper = new AndromoActivity.ActivityHelper();

  /**
   * Gets the requested sound type name using the string resource.
   *
   * @param type one of SOUND_TYPE_RINGTONE, SOUND_TYPE_NOTIFICATION, or SOUND_TYPE_ALARM
   * @return The localized common name for the requested sound type.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case SOUND_TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case SOUND_TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case SOUND_TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        // Any type outside the three constants throws, for example 3, which lies between the
        // notification and alarm values.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service gets this list before the play intent, so play resumes our list; the track
          // index is the playlist's current index, or 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go to the service only when it plays this list; otherwise only the
        // playlist's current index moves and the rows are redrawn, without playing anything.
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
        // new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
        // playlist or mode counts as OFF.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
            : Playlist.RepeatMode.OFF;
        switch (mode) {
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          }

          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }

          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
        }
      }
    }
  }

  private void requestSetAsSound(int type, int itemIndex) {
    // Stored before any prompt, because the dialog callbacks and onRequestPermissionsResult finish
    // the request from these fields.
    pendingRequestCode = type;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the dialog's OK button sends the permission request with the
      // stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain to the user why the permission is needed before asking again.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio111189.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;

                  // Any other button, like the negative one, abandons the request.
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      }
      else {
        // The result arrives in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else {
      // With the permission held, the request code maps straight to a sound type; for example
      // SET_AS_ALARM (3) becomes SOUND_TYPE_ALARM (4).
      switch (type) {
        case SET_AS_RINGTONE: {
          setAsSound(itemIndex, SOUND_TYPE_RINGTONE);
          break;
        }

        case SET_AS_NOTIFICATION: {
          setAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
          break;
        }

        case SET_AS_ALARM: {
          setAsSound(itemIndex, SOUND_TYPE_ALARM);
          break;
        }
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Each SET_AS code resumes with the stored item index; an empty result array, as on a
    // cancelled prompt, does nothing.
    switch (requestCode) {
      case SET_AS_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
        }
        break;
      }

      case SET_AS_NOTIFICATION: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
        }
        break;
      }

      case SET_AS_ALARM: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Runs for every code, including those passed to super, so no request survives this callback.
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Asks the user to allow this app to modify the system settings.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex) {
    pendingRequestCode = type;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE: {
                // Opens the system screen that lets the user grant this package write settings
                // access; the answer comes back in onActivityResult.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              }

              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // On return with access granted, the request restarts through requestSetAsSound, which next
      // checks the storage permission.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          requestSetAsSound(pendingRequestCode, pendingItemIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onItemClick(int itemIndex) {
    // A negative index, as for a position without an item, is ignored.
    if (itemIndex < 0) {
      return;
    }
    playTrack(itemIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null) {
      // Each entry uses the item index as its id and the action as its group, so
      // onContextItemSelected can recover both.
      if (playlist.isValidIndex(itemIndex)) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);

          menu.add(SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
          // The ringtone entry also needs a device with phone service.
          if (hasPhoneService()) {
            menu.add(SET_AS_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationAllowed) {
          menu.add(SET_AS_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(SET_AS_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Callback method invoked when a context menu item is selected.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the playlist index; -1 means the entry was not built by
    // onCreateItemContextMenu.
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }

    Intent newIntent = null;

    int groupId = item.getGroupId();
    switch (groupId) {
      case SET_AS_RINGTONE:
        // Each set-as path first checks write settings access; without it the user is asked, and
        // onActivityResult resumes the request.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestSetAsSound(SET_AS_RINGTONE, itemIndex);
          }
          else {
            requestWriteSettingsPermission(SET_AS_RINGTONE, itemIndex);
          }
        }
        break;

      case SET_AS_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestSetAsSound(SET_AS_NOTIFICATION, itemIndex);
          }
          else {
            requestWriteSettingsPermission(SET_AS_NOTIFICATION, itemIndex);
          }
        }
        break;

      case SET_AS_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestSetAsSound(SET_AS_ALARM, itemIndex);
          }
          else {
            requestWriteSettingsPermission(SET_AS_ALARM, itemIndex);
          }
        }
        break;

      case 4:
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              String nowPlayingText = getNowPlayingText(audioItem);
              // An item without title or uri shares the listening_to text with the app name
              // instead.
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    AppInfo.getAppName(Radio111189.this, themeIndex));
              }

              newIntent = new Intent(Intent.ACTION_SEND);
              newIntent.setType("text/plain");
              newIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (newIntent != null) {
            startActivity(newIntent);
          }
        }
        break;

      case SHOW_TRACK_INFO: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(itemIndex);
          if (item2 != null) {
            item2.type.isLiveStream();
            // Set before showDialog because onPrepareDialog reads it to start the lookup.
            pendingTrackInfoItem = item2; // in case of screen rotation
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }

      case 11: {
        // download the track, then play it
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
            // Each PendingIntent gets its own request code from RequestCodes.next, so the platform
            // does not reuse one made earlier for a different track.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                Radio111189_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
            }
            Intent loadIntent = Radio111189_PlaylistManager.buildLoadIntent(this,
                "Radio111189_playlist.json");
            // The play intent carries a PendingIntent for a load of the saved playlist file.
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound the download is started by a direct call; otherwise a
            // DOWNLOAD intent carries the uri and the autoplay PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, service);
            }
            else {
              Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      }

      case 12: {
        // download the track only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // false is sent to it.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      }

      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            // Cancelling needs the bound cache service; without it the group falls through to the
            // final return.
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      }

      case 14:
      case 15:
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;

      case 16: {
        // Pause and stop act only when the item is the current track of the list the service is
        // playing.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      }

      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      }

      case 18: {
        // remove the downloaded track, stopping it first if it is playing
        if (audioService != null && playlist != null) {
          boolean removed = false;
          // The current track is stopped before its progress is reset with setProgress2; any other
          // item only has its progress reset, which needs the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
            }
            removed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
            removed = true;
          }
          if (removed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }

      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // A bound cache service deletes the file directly; otherwise a DELETE intent carries
              // the uri.
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    // Handled groups return true even when their checks let nothing happen.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before onStart, which registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio111189_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated control row keeps the id from its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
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
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must provide the recycler view; it is used here without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = AppInfo.getAccentColor(this);
    }

    boolean savedCurrentView = false;
    if (savedInstanceState != null) {
      // A pending lookup counts like an open dialog, which below makes an expandable list reload
      // fresh instead of from a day-old save.
      savedCurrentView = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = savedCurrentView;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
          "GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        savedCurrentView = true;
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

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean play_new_location = false;
    // Auto play is only for a fresh creation that did not come from a notification; a restored
    // activity neither plays track 0 nor reads AutoPlayTrack.
    boolean autoplay = savedInstanceState == null;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      play_new_location = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = autoplay && (play_new_location == false);

    // When the manager is idle, an expandable list is loaded through it; otherwise the list is
    // built at once from the resource arrays.
    if (Radio111189_PlaylistManager.isLoading(this) == false) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio111189_track_types, R.array.Radio111189_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        long max_age_millis = 0L; // forces a fresh load
        // The age limit decides whether a saved list may be reused: zero when a dialog was open,
        // otherwise 86,400,000 ms, one day.
        boolean was_paused = savedCurrentView;
        if (was_paused == false) {
          max_age_millis = 1000L * 60L * 60L * 24L; // 24 hours
        }
        startPlaylistLoad(max_age_millis);
      }
      else {
        // Built from the four resource arrays under the asset folder, with the class name as id,
        // the same id that refreshPlaylist sets.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111189/radio_playlist_482854_504518_111189";
        Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio111189_track_files,
            R.array.Radio111189_track_titles,
            R.array.Radio111189_track_descriptions,
            R.array.Radio111189_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();

        updateRecyclerAdapter();
      }
    }
    else {
      // a load, expand or save is already under way
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this,
            R.array.Radio111189_track_types, R.array.Radio111189_track_files);
        needRefreshAction = expandable;
        playlistExpandable = expandable;
      }
      if (Radio111189_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyColors take the text colour from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated once per dialog creation and kept in trackInfoView so onPrepareDialog can fill
        // it each time it is shown.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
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
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.

            setMessage(getString(R.string.getting_track_info));

        progressDialog.

            setIndeterminate(true);

        progressDialog.

            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling stops the lookup only while a task is set; clearTrackInfo clears it
                // once an answer arrived.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });

        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the action bar when shown and removed from the menu otherwise.
    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed; a spinner requested before the menu existed is
    // started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // cancel(true) may interrupt the lookup thread; the blinker is stopped so it no longer touches
    // the time view.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);  // interrupt if possible
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    if (timeBlinker != null) {
      timeBlinker.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    boolean handled = false;
    switch (menuItem.getItemId()) {
      case R.id.repeat_mode_off: {
        // The repeat options need a playlist and otherwise fall through to super; the shuffle
        // options are saved even without one.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = true;
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.share: {
        String nowPlayingText = "";
        // With a current service track the text is listening_to with its title, unless that is the
        // no_track string, plus the uri when it can be shared.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              title.equals(getString(R.string.no_track)) == false) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += item.uri;
          }
        }
        else {
          if (playlist != null) {
            // Without a service track the playlist's current item is used, formatted by
            // getNowPlayingText.
            if (playlist.getCurrentIndex() != -1) {
              nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
          }
        }

        // Any empty text is replaced by listening_to with the app name, so the share intent always
        // carries some text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
        }

        Intent newIntent = new Intent(Intent.ACTION_SEND);
        newIntent.setType("text/plain");
        newIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(newIntent);
        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      case R.id.refresh: {
        // The list position and player state are saved before the expand request, so the rebuilt
        // list can scroll back.
        savePlaybackState();
        refreshPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

    }
    if (handled == false) {
      return super.onOptionsItemSelected(menuItem);
    }
    else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Writes the first visible row and the player state, which updateRecyclerAdapter reads to
    // scroll back.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each optional section is hidden with GONE when its text is empty, so no empty heading
        // shows; the title falls back to track_has_no_title.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleView.setText(trackInfoTitle);
              }
              else {
                titleView.setText(getString(R.string.track_has_no_title));
              }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistView != null) {
                artistView.setVisibility(View.GONE);
              }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumView != null) {
                albumView.setVisibility(View.GONE);
              }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearView != null) {
                yearView.setVisibility(View.GONE);
              }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
              }
            }

            View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView =
                (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView)
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll is posted so it runs after the new text is laid out, restoring the
                  // position saved before rotation.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Each time the progress dialog is prepared a lookup starts: stream info for live streams,
        // asset info for packaged files, remote info for other uris.
        if (this.pendingTrackInfoItem != null) {
          final AudioItem item = this.pendingTrackInfoItem;
          if (item.type.isLiveStream()) {
            // A live stream whose uri matches lastBadHtml skips the lookup and shows the dialog
            // with empty stats.
            if (isNewHtml(item.uri)) {
              this.pendingTrackInfoItem = item;
              TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
              StreamInfoTask task = new StreamInfoTask(callback);
              this.trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, ShoutcastStats.empty());
            }
          }
          else {
            this.pendingTrackInfoItem = item;

            TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              this.trackInfoTask = task;
              try {
                String path = item.uri;
                String folder_path = playlist != null ? playlist.folder
                    : "Radio111189/radio_playlist_482854_504518_111189";
                // A non-empty folder is prefixed to the uri; for example folder "F" and uri
                // "a.mp3" open "F/a.mp3".
                if (folder_path != null && "".equals(folder_path) == false) {
                  path = folder_path + "/" + path;
                }

                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
              } catch (IOException e) {
                // An asset that cannot be opened clears the lookup and posts AssetErrorRunnable,
                // which closes the dialog and shows a toast.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.uiHandler != null) {
                  this.uiHandler.post(new AssetErrorRunnable(this, item));
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              this.trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // Without a pending item the dialog is closed through a posted ClearPendingRunnable
          // instead of during preparation.
          if (this.uiHandler != null) {
            this.uiHandler.post(new ClearPendingRunnable(this));
          }
        }
        break;

    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Back in front with an expandable list, an EXPANDED status starts a new expand and a SAVED
    // status loads the save if it is under one day old.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio111189_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  public void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // The keys match those read back in onCreate.
    if (pendingTrackInfoItem != null) {
      b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    b.putString("LastBad7Html", lastBadHtml);
    b.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is only read while the track info dialog is showing; otherwise the last
    // stored value is saved.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          b.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    b.putString("TrackInfoTitle", trackInfoTitle);
    b.putString("TrackInfoAlbum", trackInfoAlbum);
    b.putString("TrackInfoArtist", trackInfoArtist);
    b.putString("TrackInfoYear", trackInfoYear);
    b.putString("TrackInfoShoutcast", trackInfoShoutcast);
    b.putString("TrackInfoDescription", trackInfoDescription);

    b.putBoolean("StartProgressWhenActionReady", refreshPending);
    b.putBoolean("NeedRefreshAction", needRefreshAction);
    b.putBoolean("PlaylistIsExpandable", playlistExpandable);
    b.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The stored playback mode is read again on each start.
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    // audio player
    if (serviceBound == false) {
      // serviceBinding keeps a second onStart from binding again before the connection arrives.
      if (serviceBinding == false) {
        serviceBinding = true;
        Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this,
            AudioService.class);
        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is registered only when null; onStop unregisters and nulls it, so the next
    // onStart registers a new one.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      if (receiver != null) {
        broadcastManager.registerReceiver(receiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Redraws from any service reference kept since the last stop.
    updatePlaybackViews();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved on stop unless a load or expansion is running.
    if (playlistExpandable && Radio111189_PlaylistManager.isLoading(this) == false) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds whenever a bind was asked, connected or not, and resets both flags for the next
    // onStart.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (receiver != null) {
      broadcastManager.unregisterReceiver(receiver);
      receiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The view references are dropped and the progress updates removed; setTrackTitle, setTimeText
    // and updatePlaybackViews look the views up again later.
    trackTitleView = null;
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the control row colour unchanged, but the text colour is still
    // applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout musicRows = (LinearLayout)
          findViewById(R.id.music_controls);
      if (musicRows != null) {
        musicRows.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager counts as having phone service.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void applyColors(int newTextColor) {
    // -1 takes the text colour from the toolbar theme when one is set; the accent becomes that
    // theme's secondary colour for the text colour.
    if (newTextColor == -1) {
      int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbar_theme != 0) {
        newTextColor = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, toolbar_theme));
        textColor = newTextColor;
      }
    }
    else {
      textColor = newTextColor;
    }
    accentColor = textColor;
    int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbar_theme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme),
          textColor);
    }

    ImageView image;
    image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      // SRC_IN keeps each icon's shape and replaces its colour with the text colour.
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView simple_text_view = (TextView)
        findViewById(R.id.track_title);
    if (simple_text_view != null) {
      simple_text_view.setTextColor(textColor);
    }

    simple_text_view = (TextView)
        findViewById(R.id.time_current);
    if (simple_text_view != null) {
      simple_text_view.setTextColor(textColor);
    }

    image = (ImageView) findViewById(R.id.stop);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio111189_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return libraryHelper.isReachable(this,
        "material");
  }

  /**
   * Sets the repeat mode on the service and the playlist, and stores it in the preferences.
   *
   * @param repeatMode   The new repeat mode.
   * @param toastMessage Message to show, or null for none.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The mode goes to the service, the playlist and the shared preferences under REPEAT_MODE,
    // which PlaylistManagerReceiver applies to newly loaded lists.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Show a toast message.
   *
   * @param message The message to display.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick toggles replace its text instead of queuing new toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private boolean canWriteSettings() {
    boolean can_write = true;
    // Before Android M write settings access is not checked at runtime, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can_write = Settings.System.canWrite(this);
    }
    return can_write;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The stored preference wins, then the playlist, then the service, then SEQUENTIAL; valueOf
    // throws if the stored string is not a ShuffleMode name.
    String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode m = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (m == null) {
      if (playlist != null) {
        m = playlist.shuffleMode;
      }
      else if (audioService != null) {
        m = audioService.getShuffleMode();
      }
      else {
        m = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return m;
  }

  /**
   * Sets the shuffle mode on the playlists, and stores it in the preferences.
   *
   * @param shuffleMode  The new shuffle mode.
   * @param toastMessage Message to show, or null for none.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    // The activity's list and the service's list can be different objects, so both are updated.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist service_playlist = null;
    if (audioService != null) {
      service_playlist = audioService.getPlaylist();
    }
    if (service_playlist != null) {
      service_playlist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Gets the shared preferences shared by the audio activities.
   *
   * @return The requested preferences
   */
  private SharedPreferences getPrefs() {
    // A preference file shared by the audio activities, unlike getPreferences, which
    // savePlaybackState uses for this activity alone.
    return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Saves the first visible list position and the playback state in the activity's preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int item_index =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, so the list position falls back to the top.
      if (item_index == -1) {
        item_index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", item_index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void playTrack(int itemIndex) {
    if (playlist != null) {
      // The playlist's index is set first, so the service receives a list already pointing at this
      // track.
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ?
        (AudioItem) adapter.getItem(itemIndex) : null;
    // Nothing is played when there is no adapter item at that index or no service reference.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Clearing the view makes updatePlaybackViews write the new track's title.
      trackTitleView = null;

      // Without a connection the same play intent is used to bind; the connection callback then
      // redraws the controls.
      if (serviceBound == false) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackViews();
    }
  }

  private boolean isServicePlayingPlaylist() {
    boolean result = audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
    return result;
  }

  private void updatePlaybackViews() {
    if (audioService != null) {
      if (isServicePlayingPlaylist()) {
        if (audioService.hasCurrentTrack()) {
          // The title is rewritten only when the view reference is null, as after onStop or
          // playTrack.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // A position of -1 shows as "0:00".
          setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

          if (audioService.isPlaying()) {
            // Update the progress every second.
            if (timeCurrentView != null) {
              // Removing before posting keeps a single pending progress update instead of one per
              // call.
              timeCurrentView.removeCallbacks(progressUpdater);
              timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
          }
        }
        else {
          setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is saved with the instance state and compared against no_track by the receiver.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Updates the play progress every second while playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        // Each run reposts itself only while playing, so the updates stop on pause or stop until
        // updatePlaybackViews posts them again.
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  private void updatePlayPauseButtons(boolean isRunning) {
    // A running service counts as playing only when it plays this list.
    boolean isPlaying = isRunning && isServicePlayingPlaylist();

    // Show only one of either the play or pause button, depending on if
    // the track is currently playing.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shows a modal confirmation dialog with OK and Cancel buttons.
   *
   * @param message          The explanation for the confirmation.
   * @param c                The click handler for both buttons.
   * @param onCancelListener The handler for cancelling the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener c,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons use the same listener, so callers tell them apart by the which argument.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, c)
        .setNegativeButton(android.R.string.cancel, c)
        .setOnCancelListener(onCancelListener);
    AlertDialog ad = builder.create();
    ad.show();
  }

  private void setAsSound(int itemIndex, int type) {
    // External storage must be mounted; otherwise the toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An invalid index gives a null item and the error toast below.
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            // a ringtone can only be set on a device with phone service
            if (hasPhoneService() || type != SOUND_TYPE_RINGTONE) {
              // The service receives the item, the playlist folder and the sound type.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private static String getAnalyticsEventName() {

    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void refreshPlaylist() {
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Radio111189_PlaylistManager.class);

    // Builds a list with this activity's folder, source, modes and id but with no tracks added,
    // and stores it as the manager's loaded list; the EXPAND intent carries the resource array ids
    // and asks for a save after expanding.
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
    b.folder = "Radio111189/radio_playlist_482854_504518_111189";
    b.source = Playlist.PlaylistSource.AUTOMATIC;
    b.shuffleMode = getShuffleMode();
    b.repeatMode = Playlist.RepeatMode.OFF;
    b.id = getClass().getName();
    Radio111189_PlaylistManager.setLoadedPlaylist(b.build());
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio111189_track_files);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio111189_track_titles);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio111189_track_descriptions);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio111189_track_types);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
        "Radio111189_playlist.json");
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Asks the playlist manager to load the saved playlist, if it is not older than the given age.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    // A maximum age of 0 forces a fresh load, as onCreate does when a dialog was open.
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.action.LOAD",
        null, this, Radio111189_PlaylistManager.class);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
        "Radio111189_playlist.json");
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the playlist manager to save the current playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111189.PlaylistManager.action.SAVE",
        null, this, Radio111189_PlaylistManager.class);
    intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
        "Radio111189_playlist.json");
    // The list is handed to the manager through its static setter before the SAVE intent starts.
    Radio111189_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void showRefreshAction() {
    boolean pending;
    // With the menu ready the refresh item's action view is expanded now.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      // the menu is not ready yet, so show it once it is
      pending = true;
    }
    refreshPending = pending;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Clears the pending request and shows the track info dialog for the given item.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
    // Cleared at once, so a cancel of the progress dialog finds no task; the dialog work is posted
    // to run on the main thread.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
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
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

  private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
    String shoutcast;
    // Stats compared by identity with ShoutcastStats.empty() count as missing; a song title is
    // added after a blank line, for example "Station", blank line, "Tune".
    if (stats != null && stats != ShoutcastStats.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + separator + separator + stats.getSongTitle() : item.title;
      // Five lines: online or offline by whether status is nonzero, current and unique listeners,
      // peak, maximum and bitrate.
      shoutcast = new StringBuilder()
          .append(getString(stats.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(stats.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(stats.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(stats.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are blank, so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Returns true if the address is not the last one whose status page could not be read.
   */
  private boolean isNewHtml(String uri) {
    // A null uri counts as not new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private boolean isCachedFilePresent(String fileName) {
    // A file counts as present only with a bound cache service, a non-empty name and an existing
    // file at the cache path.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Keeps the service's playlist up to date with the newly loaded one.
   */
  private void updateServicePlaylist(Playlist new_playlist) {
    if (audioService != null && new_playlist != null) {
      Playlist service_playlist = audioService.getPlaylist();
      if (service_playlist != null) {
        Playlist.ensureInitialized();
        // When the service's list is not our instance and not the same list, the service is left
        // untouched; a matching list gets its current track found again in the new one.
        if (service_playlist.equals((Object) playlist) == false) {
          if (service_playlist.isSamePlaylist(new_playlist) == false) {
            return;
          }

          int track_index = service_playlist.getCurrentIndex();
          // For example, if the service's index points at an item other than the one playing, the
          // new list is searched for that item, then for its uri; -1 means no match.
          if (track_index == -1 || AudioItem.areSame(
              service_playlist.getItem(track_index), audioService.getCurrentItem()) == false) {
            AudioItem current_item = audioService.getCurrentItem();
            if (current_item != null) {
              // find the current item in the new list
              track_index = new_playlist.indexOf(current_item);
              if (track_index == -1) {
                track_index = new_playlist.indexOfUri(current_item.uri);
              }
            }
            else {
              track_index = -1;
            }
          }

          if (new_playlist.isValidIndex(track_index)) {
            new_playlist.setCurrentIndex(track_index);
          }
        }

        // Make sure our player state matches the actual player.
        new_playlist.playerState = audioService.getState();
      }

      audioService.setPlaylist(new_playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Assigns the playlist adapter to the RecyclerView, if not already set.
   */
  private void updateRecyclerAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The adapter is created once; later calls only swap its playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist,
          R.layout.audio_list_row_radio111189));
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the row saved by savePlaybackState, or to the top.
      int list_index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(list_index);
      }
    }

    if (playlist != null && audioService != null) {
      // autoPlayTrack wins over autoPlayPending; with && binding tighter than ||, playback starts
      // when the service is stopped, or paused on another list.
      if (autoPlayTrack >= 0) {
        boolean playing_service_list = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && playing_service_list == false) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (autoPlayPending == false) {
          return;
        }
        boolean playing_service_list = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && playing_service_list == false) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

    /**
     * Holds the activity directly; the literal 3 is DIALOG_GETTING_TRACK_INFO.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio111189 owner;

        TrackInfoErrorRunnable(Radio111189 radio) {
            this.owner = radio;
        }

        @Override
        public final void run() {
        	owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
        }
    }

    /**
     * Shows the item's own title and description in dialog 2, DIALOG_TRACK_INFO, with the other
     * sections blank and so hidden.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Radio111189 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio111189 radio, AudioItem audioItem) {
            this.owner = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
        	// Close the progress dialog and show the item's own 
        	// track information in the track info dialog.
        	owner.removeDialog(3);
        	owner.clearTrackInfo();

    		owner.updateTrackInfoViews();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
    	    owner.showDialog(2);
        }
    }

    /**
     * A successful lookup goes to showTrackInfo with the stats received.
     */
    static final class TrackInfoLoadCallback implements StreamInfoTask.Listener {
        final Radio111189 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Radio111189 radio, AudioItem audioItem) {
            this.owner = radio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(ShoutcastStats trackResult) {
            owner.showTrackInfo(item, trackResult);
        }

        @Override
        public final void onError(String cachedHtml, int statusCode) {
            // Only the status codes -3 and -1 keep the returned HTML.
            switch (statusCode) {
            	case -3:
            	case -1:
            	  // The stored text is what isNewHtml compares later uris against.
            	  owner.lastBadHtml = cachedHtml;
               default:
            }
        }
    }
}
