/*
 * Runs a radio screen that lists a playlist of tracks and drives playback through a bound
 * AudioService, with AudioCacheService handling downloads. onCreate builds the playlist or asks
 * the playlist manager service for it. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so live
 * service updates only reach the screen between those two callbacks. Taps on the play controls,
 * the options menu and each row's context menu become intents sent with startService to the audio,
 * cache, ringtone or playlist manager services. Results come back as broadcasts that update the
 * title, the time text, the buttons and the list. Track details are fetched by background tasks
 * shown under a progress dialog (id 3) and then displayed in a track info dialog (id 2), whose
 * text lives in fields saved with the instance state.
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
 * The activity is the click listener for the play, pause and stop buttons and also the item click
 * and context menu listener for PlaylistAdapter. refreshTrackList passes this same instance to the
 * adapter in all three roles.
 */
public class Radio111176 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; only isParentReachable uses it, asking whether the
     * parent named by the "material" key can be reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. On connect it is replaced by the service's own instance
     * when both are the same playlist, and on PLAYLIST_LOADED or PLAYLIST_EXPANDED it is replaced
     * by the manager's shared list.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode sourceType = PlaybackMode.STREAM;
    /**
     * Set when the audio connection completes and cleared only in onDestroy, so it can still hold
     * the service after onStop has unbound; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners clear it,
     * and it is saved as ShowingTrackInfo so a recreated activity can redraw the dialog.
     */
    boolean showingTrackInfo;
    /**
     * These text fields feed dialog 2. They are written by setTrackInfo, ShowTrackInfoRunnable or
     * TrackInfoLoadedCallback before showDialog(2), and are saved and restored so the dialog can
     * be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog 2 scroll view, captured in onSaveInstanceState and applied
     * after the description is set in onPrepareDialog; 0 puts the dialog at the top.
     */
    int trackInfoScrollY;
    /**
     * Track whose details dialog 3 is fetching. onPrepareDialog reads it to start the lookup, and
     * it is saved as GettingTrackInfo so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the result paths set it to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml and carried across recreation under the LastBad7Html key. Being
     * volatile, a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not fetched yet; onCreate loads the accent only then. It is also passed to
     * AppInfo.getAppName when building the fallback share text.
     */
    int accentColor = -1;

    /**
     * Set just before bindService so onStart and playTrack do not bind a second time while a
     * connection is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values given here, only share is offered, and the
     * ringtone entry would also need telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean shareVisible = true;

    /**
     * autoPlayTrack is a track index taken from the AutoPlayTrack intent extra, -1 for none, and
     * autoPlayOnStart asks for track 0. Each is used once, by onServiceConnected or
     * refreshTrackList, whichever first finds both a playlist and the service.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Obtained in onCreate; the three receivers are registered and unregistered through it, so
     * they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheBinding cacheBinding;
    /**
     * Connection for AudioCacheService. Once it is connected, the context menu's download, cancel
     * and delete actions call the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binding){
            // The binder must be a ServiceBinder whose serviceReference yields the service; any
            // other binder type fails this cast with ClassCastException.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binding).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111176_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the connection clears the bound flag and the binding object, but
            // audioCacheService keeps its last reference.
            cacheBinding = null;
        }
    };

    /**
     * Connection for AudioService. When it connects, it refreshes the controls, reconciles this
     * screen's playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binding)
        {
            // Same ServiceBinder contract as the cache connection; the service object comes from
            // its reference.
            audioService = (AudioService) ((ServiceBinder) binding).serviceReference.get();
            serviceBound = true;

            // The first refresh of title, time and buttons happens here, because the service state
            // can now be read.
            updatePlaybackUi();

            // A paused session of this playlist restarts the blinking time, the same cue the
            // Paused broadcast gives, so returning to a paused screen looks the same as pausing on
            // it.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. A service with no list gets ours without auto-start. A
            // service already on the same list keeps its instance, which then becomes ours and the
            // adapter's, so rows reflect the service's current index. A service on a different
            // list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // playerType is set to 3 wherever this activity hands a playlist to the
                    // service, the same value it sends as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track asked for through the intent takes priority over the general auto-start.
                // Both requests are then cleared, so the later refreshTrackList call does not
                // start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    // Track 0 starts only when the service is stopped or paused on another list; a
                    // paused session of this same list stays paused. The flag is cleared whether
                    // or not playback started.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Built during construction on the activity's thread, so it posts to that thread's looper;
     * runnables handed to it from lookup results run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time text between visible and invisible, which makes the time
     * blink while paused. It starts on the Paused state and on reconnecting to a paused session.
     * It stops, with the view forced visible, on Preparing, Stopped and Playing, and in onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(trackTitleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                trackTitleBlinkVisible = !trackTitleBlinkVisible;
            }
        }
    });
    /**
     * Next visibility the blinker applies; it is toggled after every run.
     */
    private boolean trackTitleBlinkVisible = false;

    /**
     * Polls the service once a second during playback. Each run shows the position and posts
     * itself again only while isPlaying is true, so a pause or stop ends the loop by itself.
     * updatePlaybackUi starts it, and onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1 and the text shows
                    // 0:00.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // With a seek bar, the next run is posted through the bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Until the Stopped broadcast has looked up the seek bar, only the time text
                    // updates and the loop is posted through currentTimeView.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * The last text given to setTrackTitle. It is saved as StatusText and reapplied in onCreate,
     * and compared with R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Toolbar colour from the palette callback, applied to the controls bar background.
     */
    private int toolbarColor;

    /**
     * Builds share text wrapped in R.string.listening_to. Title "Song" with artist "A" and year
     * "1999" gives "Song (A, 1999)"; an album "B" alone gives "Song (B)". Without a title only the
     * uri is used. An empty text, as for a null track, is returned empty.
     */
    private String describeTrack(AudioItem track)
    {
        String trackInfo = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackInfo = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";
                    if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasAlbum)
                        {
                            trackInfo += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }

                // A shareable uri is appended after a space, giving for example "Song (A, 1999) "
                // followed by the uri.
                if (track.hasShareableUri())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += track.uri;
                }
            }
            else
            {
                // An untitled track is described by its uri alone, and hasShareableUri is not
                // checked on this path.
                if (track.uri != null && track.uri.length() > 0)
                {
                    trackInfo = track.uri;
                }
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * True for any non-null string that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching a live stream's statistics and showing empty statistics right away;
     * with lastBadHtml null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service plays a list that isSamePlaylist matches with this screen's list.
     * AudioServiceReceiver ignores every broadcast while it is false, and updatePlaybackUi does
     * nothing, so playback from another screen leaves this one unchanged.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pending lookup is cleared before posting, so the progress dialog's cancel listener finds
     * no task once a result is in. The dialog calls go through handler, created with the activity,
     * so they run on its thread whichever thread delivers the result.
     */
    // The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
    void stopWaitingForTrackInfo() { pendingTask = null; pendingTrack = null; }
    void computeTrackInfoPosition() { trackInfoScrollY = 0; }
    void clearTrackInfoRequest() { removeDialog(2); }

    /**
     * Result path for live streams; onPrepareDialog also calls it with ShoutcastStats.empty() when
     * no lookup runs.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastStats metadata)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // a fresh progress dialog. The fields are filled before showDialog(2), because
                    // onPrepareDialog copies them into the view.
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog 2 fields from a track plus optional stream statistics. For a track titled
     * "Radio" whose statistics give song title "X", the title becomes "Radio", two line
     * separators, then "X". Artist, album and year are always cleared here, and the description
     * comes from the track.
     */
    private void setTrackInfo(AudioItem track, ShoutcastStats metadata)
    {
        String shoutcastInfo;

        // The empty check compares by reference with ShoutcastStats.empty(), the same object
        // onPrepareDialog passes for streams it does not query.
        if (metadata != null && metadata != ShoutcastStats.empty())
        {
            String separator = System.getProperty("line.separator");
            // getSongTitle must not return null here; an empty song title leaves just the track
            // title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    track.title + separator + separator + metadata.getSongTitle() : track.title;
            // The statistics text has one line each for online or offline status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate. Any non-zero status
            // counts as online.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // Keeps the service's current track when the loaded playlist replaces the one it plays.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. With a service that has no list, the
        // new list is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service holds the very object this screen holds, its index already
                // applies and the lookup below is skipped.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service on a different playlist keeps it; returning here also skips
                    // setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's current index is trusted only while it still points at
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new list, first as an item, then by uri. For example, a service playing
                    // uri U at index 4 of the old list, with U at index 2 in the new one, yields
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position holds a track, that the track is not a live stream and, for TYPE_RINGTONE only,
     * that the device has telephony. The first failing check shows a toast. Only after all of them
     * is the work handed to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                boolean validPosition = playlist.isValidIndex(position);
                AudioItem track = validPosition ? playlist.getItem(position) : null;

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs one.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The AudioItem goes in the intent as a Parcelable, with the playlist
                            // folder so the service can locate the track's file and the
                            // RingtoneManager type saying which sound to replace.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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
        else    // External storage is unavailable.
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three TYPE constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view cannot be found yet. The view is looked up lazily;
     * onStop clears the cached reference, so the next call finds it again.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the service plays this screen's list. The title is only rewritten when
     * trackTitleView is null, which playTrack and onStop force, so a title set by a broadcast is
     * not overwritten on every refresh.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlaylistPlaying())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                    if (audioService.isPlaying() && currentTimeView != null)
                    {
                        // Removing before posting keeps at most one pending progress run, so
                        // repeated refreshes do not stack several one-second loops.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // With no current track the time resets to 0:00.
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION from a row that is being removed,
        // are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String event = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then starts the service only if the adapter has an item
     * at that index and the service is known. It gives the service this list without auto-start
     * and sends the play action with TRACK_INDEX. Without a playlist the index is not stored, but
     * the adapter lookup still runs.
     */
    private void playTrack(int position)
    {
        int index = position;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = listAdapter != null ?
                (AudioItem) listAdapter.getItem(index) : null;

        if (selectedTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The action string comes from the service instance, and the explicit component is the
            // service's runtime class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and bindRequested stops
            // onStart from binding again; onServiceConnected then refreshes the controls. When
            // bound, the controls refresh at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this screen's list to the service and plays the list's current index, or
            // index 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String event = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn, so a
                // later play starts from there.
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local index advances for a manual step.
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaybackOrder, which
                // prefers the stored preference over the list's own order.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode counts as OFF, so the tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows one of play and pause when both views exist: pause only when the caller reports
     * playing and the service is on this list. The Preparing broadcast passes true, so pause
     * appears before sound starts.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playbackEngaged = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playbackEngaged)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playbackEngaged)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row position, which onContextItemSelected reads back. Nothing is added
     * for an invalid position; a row whose track is null still gets a header and the permitted
     * sound and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built, and the group id selects
        // the action. A case that breaks without acting still ends at the final return true, so
        // only the default case and an id of -1 reach the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            Intent shareIntent = null;

            switch (item.getGroupId())
            {
                // The sound types first need WRITE_SETTINGS, granted on a system settings screen
                // from Android M on, then storage permission. The group number 1 to 3 and the
                // position travel through those steps in pendingPermissionRequest and
                // pendingRingtoneType.
                case 1:    // Ringtone
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                }

                case 2:    // Notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                }

                case 3:    // Alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                }

                // Share uses describeTrack; a track that yields no text falls back to the
                // listening_to text with the app name.
                case 4:    // Share
                {
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);

                            if (track != null)
                            {
                                String trackInfo = describeTrack(track);

                                if (trackInfo.length() == 0)
                                {
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(Radio111176.this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                            {
                                Toast.makeText(Radio111176.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio111176.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                // The track is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrack to start the lookup.
                case 6:    // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Only for downloadable, non-stream tracks. It builds a PLAY intent for
                // AudioService with the index, player type, playlist id, manager prefix, optional
                // title and a PendingIntent that reloads Radio111176_playlist.json, then hands the
                // wrapped intent to the cache service with the download.
                case 11:    // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio111176_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio111176_PlaylistManager.createLoadIntent(this, "Radio111176_playlist.json");
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                                // PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(track.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                String event = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                return true;
                            }

                            // A null PendingIntent is reported as a failure to start the audio
                            // service, and the event still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }

                case 12:    // Download
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Plain download, without auto-play, either through the connected
                            // cache service or as a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(track.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 13:    // Cancel download
                {
                    // Cancelling needs a connected cache service; unlike download and delete,
                    // there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                }

                case 19:    // Delete download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }

                    break;
                }

                case 14:    // Play
                case 15:
                {
                    playTrack(position);

                    String event = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return true;
                }

                case 16:    // Pause
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only on the row the service is playing from this list; any
                        // other row falls through to the final return true without acting.
                        boolean isPlayingFromList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPositionInList = playlist.isCurrentIndex(position);
                        if (isPlayingFromList && isPositionInList)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 17:    // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingFromList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPositionInList = playlist.isCurrentIndex(position);
                        if (isPlayingFromList && isPositionInList)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 18:    // Replay
                {
                    if (audioService != null && playlist != null)
                    {
                        // Replay stops the service when this row is the one playing, then resets
                        // the stored progress for the row's uri to 0. With only a cache service,
                        // the progress is reset without stopping anything. The rows are redrawn
                        // after either change.
                        boolean isPlayingFromList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPositionInList = playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isPlayingFromList && isPositionInList)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventName()
    {
        // Lowercases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111176_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The override does not call the superclass, so the base class's leave-hint handling does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111176_activity_title);

        // The controls stub is pointed at radio_controls before inflating. -1 is View.NO_ID, so
        // the inflated root keeps the id from its own layout. A stub that produces nothing is
        // hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once here and routed to onClick; later lookups only happen after
        // the cached fields are cleared.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which spares a layout pass on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Records whether dialog 2 or a lookup was open before recreation. In that case the
        // playlist load below passes a max age of 0 instead of 86400000 ms (24 hours).
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // pendingTrack comes back only when onSaveInstanceState stored one; a non-null value
            // means a lookup was running.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action's state after recreation, so a running
            // expansion keeps its progress shown.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean applicationWillAutoStart = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not repeat the
        // requested auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            applicationWillAutoStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at start is requested only on a fresh start that was not opened with
        // fromNotification set.
        autoPlayOnStart = savedInstanceState == null && !applicationWillAutoStart;

        // When no manager load or expansion is running: an expandable list is loaded through the
        // manager, and the result arrives later as a broadcast. Otherwise the list is built here
        // from the resource arrays and shown at once.
        if (!Radio111176_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111176_track_types,
                    R.array.Radio111176_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The expander names the asset folder, adds tracks from the parallel files,
                // titles, descriptions and types arrays, and is given the stored order, repeat off
                // and this class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio111176.this);
                expander.folder = "Radio111176/radio_playlist_482854_504518_111176";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(Radio111176.this,
                        R.array.Radio111176_track_files,
                        R.array.Radio111176_track_titles,
                        R.array.Radio111176_track_descriptions,
                        R.array.Radio111176_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = Radio111176.this.getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, only the flags are recomputed on a fresh start, and a
            // running expansion shows progress; its result arrives by broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111176_track_types,
                        R.array.Radio111176_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio111176_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // While this screen is in front, hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Applies theme colours before any toolbar palette arrives; -1 selects the themed text
        // colour.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no toolbar colour, so the controls keep their background, but text and icon
        // colours are still reapplied below.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int accentColor)
    {
        // Text color should be same as title color
        //
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            defaultColor = accentColor;
        }
        activeColor = defaultColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // activeColor is the theme's secondary colour, with defaultColor as its fallback.
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(defaultColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is needed. A progress request recorded
        // before the menu existed is replayed here through showRefreshAction.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // callSuper stays true only for unknown items and for repeat choices made without a
        // playlist.
        boolean callSuper = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                callSuper = false;

                Toast.makeText(Radio111176.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                callSuper = false;

                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when the expanded list arrives.
                savePlaylistIndex();
                expandPlaylist();

                String event = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    callSuper = false;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.share:
            {
                callSuper = false;

                String trackInfo = "";

                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, appending a shareable uri of the service's current item. This
                // branch uses whatever the service plays, even from another list. Otherwise the
                // list's current item is described, and an empty result becomes the app name text.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String service_info = audioService.getNowPlayingText();
                    if (service_info != null &&
                            service_info.length() > 0 &&
                            !service_info.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, service_info);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null)
                    {
                        if (track.hasShareableUri())
                        {
                            if (trackInfo.length() > 0)
                            {
                                trackInfo += " ";
                            }
                            trackInfo += track.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    trackInfo = describeTrack(track);
                }

                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(Radio111176.this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio111176.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                callSuper = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                callSuper = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                callSuper = false;
                break;
            }

            default:
            {
                break;
            }
        }

        if (callSuper)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Writes the order to the local list, to the service's list and to PLAYLIST_MODE, which
     * getPlaybackOrder reads first, so the choice outlives this activity. commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefsStore = getPreferencesStore();

        SharedPreferences.Editor editor = prefsStore != null ?
                prefsStore.edit() : null;
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, local list and the REPEAT_MODE preference, which
     * getRepeatMode reads when a new list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefsStore = getPreferencesStore();

        SharedPreferences.Editor editor = prefsStore != null ?
                prefsStore.edit() : null;
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on first use with this activity as context, item click and context menu
     * listener; later calls only swap in the current list.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111176));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences under listIndex, as
        // written by savePlaylistIndex, not from the shared store.
        SharedPreferences prefsStore = getPreferences(Context.MODE_PRIVATE);
        if (prefsStore != null)
        {
            int savedPosition = prefsStore.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Unlike onServiceConnected, a requested track starts here only when the service is
            // stopped, or paused on another list; the request is dropped either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingDifferentList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingDifferentList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method returns; otherwise track 0 starts under the same
                // idle rule and the flag is cleared.
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean playingDifferentList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingDifferentList))
                {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPreferencesStore()
    {
        // Shared preference file that holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        String storedMode = getPreferencesStore().getString("REPEAT_MODE", null);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException; no
        // stored value gives OFF.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the stored PLAYLIST_MODE, else the playlist's or the service's order.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        String storedMode = getPreferencesStore().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playbackOrder = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackOrder;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        sourceType = PodcastPreferences.getPlaybackMode(this);

        // Binds with a START action and player type 3 unless a connection exists or is pending.
        // Binding alone does not start the service; BIND_AUTO_CREATE creates it for the binding.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start registers it once.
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
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If audioService survives from an earlier connection, the controls refresh before the new
        // bind completes; otherwise this returns at once.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int type;

        // Request codes 1 to 3 are the menu groups used when asking for storage permission. On a
        // grant, the stored position is used with the matching RingtoneManager type. Both pending
        // fields are reset whatever the outcome, also after other codes handled by the base class.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromTrack(pendingRingtoneType, type);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromTrack(pendingRingtoneType, type);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromTrack(pendingRingtoneType, type);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores group and position, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it asks,
     * first through a confirm dialog when the platform says a rationale is due; the answer arrives
     * in onRequestPermissionsResult. If it is granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = position;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permissionName) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored group becomes the request code, because this
                                        // listener runs after the dialog closes.
                                        ActivityCompat.requestPermissions(Radio111176.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case 1:
                {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to open the system write settings screen for this package. Request code 50
     * brings the return to onActivityResult, which retries setRingtoneWithPermission with the
     * stored group and position; declining or cancelling clears them.
     */
    private void requestWriteSettings(int ringtoneType, int position)
    {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));

                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime grant for writing system settings, so the check
        // reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and cancel share one listener, which tells them apart by its which argument; back or
        // outside taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write settings screen. The retry runs only if access is now granted and
        // both pending values survived; otherwise they are cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType)
    {
        Dialog dialog;
        ProgressDialog progress;

        switch (dialogType)
        {
            case 2:    // Track info
            {
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio111176.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:    // Getting track info
            {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling dialog 3 cancels the running lookup with interruption and removes the
                // dialog. If a result has already cleared pendingTask, nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog: for dialog 3 it starts the lookup for pendingTrack, and for
        // dialog 2 it copies the stored fields into the view.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 3:
            {
                AudioItem track = pendingTrack;
                if (track != null)
                {
                    // A live stream with a new uri has its statistics fetched through
                    // StreamInfoTask; otherwise showTrackInfo runs at once with empty statistics.
                    if (track.type.isLiveStream())
                    {
                        if (isNewHtml(track.uri))
                        {
                            pendingTrack = track;
                            StreamListener listener = new StreamListener(this, track);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }

                        showTrackInfo(track, ShoutcastStats.empty());
                        return;
                    }

                    pendingTrack = track;
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, track);
                    // Asset tracks are read from the packaged assets under the playlist folder, so
                    // folder F and uri a.mp3 open F/a.mp3; an empty folder uses the uri alone. The
                    // fallback folder is the same path onCreate builds the list with.
                    if (track.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try
                        {
                            String url = track.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Radio111176/radio_playlist_482854_504518_111176";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, track));
                            }
                            return;
                        }
                    }

                    // Any other track is looked up remotely by its uri, with
                    // TrackInfoLoadedCallback receiving the result.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{track.uri});
                    return;
                }

                // With no pending track, a toast runnable is posted instead of a lookup.
                if (handler != null)
                {
                    handler.post(new ShowUnableToastRunnable(this));
                }
                break;
            }

            case 2:
            {
                // Filled only while showingTrackInfo is set. Each section (artist, album, year,
                // stream statistics, description) shows its heading, divider and text only when
                // its field is non-empty; otherwise all three are GONE. An empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView info;
                    View heading;
                    View line;
                    boolean visible;

                    TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoTitle != null)
                    {
                        infoTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null)
                        {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null)
                        {
                            info.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView) trackInfoView.findViewById(R.id.album_text);
                    visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null)
                        {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null)
                        {
                            info.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView)trackInfoView.findViewById(R.id.year_text);
                    visible = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null)
                        {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null)
                        {
                            info.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null)
                        {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null)
                        {
                            info.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView)trackInfoView.findViewById(R.id.description_text);
                    visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null)
                        {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);

                            // The scroll is restored only in the description branch, and it is
                            // posted so it runs after layout has measured the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null)
                        {
                            info.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause. retainingInstance is reset here and set again
        // by onRetainCustomNonConfigurationInstance.
        savePlaylistIndex();

        retainingInstance = false;
    }

    private void savePlaylistIndex()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is, under listIndex. With a
            // playlist it also stores the list's player state and current index, so playerState
            // must not be null.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefsStore = getPreferences(Context.MODE_PRIVATE);
            if (prefsStore != null)
            {
                SharedPreferences.Editor editor = prefsStore.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only for expandable lists: an EXPANDED status runs expansion again, SAVED reloads with a
        // one day max age, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio111176_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and no load or expansion is running.
        if (playlistExpandable && !Radio111176_PlaylistManager.isLoadingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // Cancelling the cache sync keeps it from touching the list after the screen stops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only a bind is pending also withdraws it; both flags reset so onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and the progress loop removed, so nothing updates while
        // stopped; views are looked up again when needed.
        trackTitleView = null;
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Collapses refresh progress and forgets any deferred request.
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup before the activity goes; audioService is cleared here rather
        // than in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void showToast(String text)
    {
        // Reuses one Toast, so a new message replaces the one showing instead of queueing behind
        // it.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * While the permission steps run, this holds the menu group 1 to 3 and the next field holds
     * the row position; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private Toast toast = null;
    /**
     * Starting colours for icons and text until applyToolbarColors sets them.
     */
    private int defaultColor = -536870913;
    private int activeColor = -536870913;

    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        // Asks the playlist manager to load Radio111176_playlist.json no older than the given age.
        // The result comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.LOAD", null,
                this, Radio111176_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111176_playlist.json");
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111176_PlaylistManager.class);

        // Passes the manager, through setSharedPlaylist, a list built here with folder, order,
        // repeat off and id but no tracks added, plus the resource ids of the track arrays. The
        // manager expands and saves it, and the result returns as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111176/radio_playlist_482854_504518_111176";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111176_PlaylistManager.setSharedPlaylist(expander.build());

        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111176_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111176_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111176_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111176_track_types);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111176_playlist.json");
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    private void savePlaylistFile()
    {
        // The list goes to the manager through setSharedPlaylist rather than the intent, which
        // carries only the file name.
        Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.action.SAVE", null,
                this, Radio111176_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111176_playlist.json");
        Radio111176_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before refreshItem existed.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    private boolean retainingInstance;

    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows progress. Without the item, the request
        // is kept and onCreateOptionsMenu replays it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Handles playlist manager results. shouldApply is computed before playlist is replaced, so it
     * compares the service's list with the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean shouldApply = false;

            if ("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                shouldApply = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A delivered list takes the stored repeat mode and the order from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // A delivered list gets the stored modes, is reconciled with the service, shown,
                // and saved straight back through the manager; then the controls refresh and a
                // paused session restarts the blink.
                Playlist managedPlaylist = Radio111176_PlaylistManager.getSharedPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylistFile();

                    if (shouldApply)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving the file or refreshing the controls, and
                // it ends the refresh progress.
                shouldApply = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist managedPlaylist = Radio111176_PlaylistManager.getSharedPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (shouldApply)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.washingtonusa.Radio111176.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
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
     * Ignores every broadcast while the service plays another list. STATE_CHANGED updates buttons,
     * title, time and blink, then redraws the rows so they show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                int type = intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up only here; once found, POSITION_CHANGED and
                        // progressUpdater drive it too.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position sets the bar when there is one, and the time text in either
                // case.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While stopped, a real text is blanked unless the
                // title shows no_track, matching the Stopped case.
                String newText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title.
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist rows the cache service tracks and reconciles its records with files on
     * disk and with the player. Downloaded items whose file is gone are unmarked, DOWNLOADED items
     * are confirmed or reset to NONE, QUEUED items download when allowed, and PLAYING or STREAMING
     * marks become STOPPED on rows other than the current one.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio111176 activity;

        @Override
        protected final Object doInBackground(Object... data)
        {
            boolean itemChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean storageAvailable = NetworkUtils.isCacheAvailable();
                final boolean allowTrackDownloads = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playlistMatch = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays another list, currentTrack is AudioItem.empty(), so
                    // no row matches it.
                    AudioItem currentTrack = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                CacheItem.CacheState cacheState;
                                if (cacheItem.downloaded)
                                {
                                    // A file counts as cached only when storage is available and
                                    // the cached name is non-empty and resolves to an existing
                                    // path.
                                    boolean isCached = (storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = (storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                cacheState = cacheItem.state;

                                if (allowTrackDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistMatch || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current row's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistMatch && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the disk checks run; rows needing no change
                    // skip ahead with continue, so they do not set itemChanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.isTracked(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded)
                                {
                                    boolean isCached = (storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = (storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxes the flag into the Object-typed result read by onPostExecute.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; a cancelled task or one with no changes skips the redraw.
            boolean itemChanged = ((Boolean) result).booleanValue();

            if (isCancelled() || !itemChanged)
            {
                return;
            }

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Posted when an asset track cannot be opened: shows dialog 2 with only the track's title and
 * description, clearing the other fields and the pending lookup.
 */
static final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio111176 radio;
	
	final AudioItem item;
	
	/**
	 * Instantiates a ShowTrackInfoRunnable.
	 */
	ShowTrackInfoRunnable(
			Radio111176 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Stop waiting for the track info to load (dialog 3)
		radio.removeDialog(3);
		radio.stopWaitingForTrackInfo();
		// Removing dialog 2 makes the showDialog(2) below build a fresh dialog and view, which
		// onPrepareDialog then fills from the fields set here.
		radio.clearTrackInfoRequest();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.computeTrackInfoPosition();
		// showingTrackInfo must be true before showDialog, or onPrepareDialog leaves the new view
		// empty.
		radio.showingTrackInfo = true;
		// Show the track info (dialog 2)
		radio.showDialog(2);
	}
}

/**
 * Shows the track info dialog once the track info has
 * been looked up.
 * 
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio111176 radio;

	final AudioItem item;
	
	/**
	 * Instantiates a TrackInfoLoadedCallback.
	 */
	TrackInfoLoadedCallback(
			Radio111176 radio, 
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.fenvanix.washingtonusa.TrackInfoCallback#onTrackInfo(com.fenvanix.washingtonusa.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo item) {
		
		// Stop waiting for the track info to load (dialog 3)
		radio.removeDialog(3);
		
		// Clearing the pending lookup first means a late cancel of dialog 3 finds no task to
		// cancel.
		radio.stopWaitingForTrackInfo();
		
		// Store the title
		radio.trackInfoTitle = this.item.title;
		
		// A null result leaves artist, album and year empty, which hides their sections in dialog
		// 2.
		if (item != null) {
			
			// Store all the metadata
			radio.trackInfoArtist = item.artist;
			radio.trackInfoAlbum = item.album;
			radio.trackInfoYear = item.year;
		} else {
			// If the item is null, these will default to blank
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// We don't know what the shoutcast metadata is
		radio.trackInfoShoutcast = "";
		
		// The description comes from the playlist track, not from the lookup result.
		radio.trackInfoDescription = this.item.description;
		
		radio.computeTrackInfoPosition();
		
		radio.showingTrackInfo = true;
		
		// Dialog 2 is removed after the fields are set, so showDialog(2) builds a fresh view and
		// onPrepareDialog fills it from them.
		radio.clearTrackInfoRequest();
		
		// Trigger the result to be displayed (dialog 2)
		radio.showDialog(2);
	}
}
}
