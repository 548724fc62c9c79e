/*
 * Shows one radio playlist, plays it through a bound AudioService, and keeps the list, track
 * title, time text and buttons in step with that service. onCreate either builds the playlist
 * straight from resource arrays or asks Radio111182_PlaylistManager to load or expand it; the
 * result comes back through PlaylistManagerReceiver. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. When the service
 * connects, it is given this playlist unless it is already playing another one, and any pending
 * autoplay request runs at that point. Service broadcasts change the controls only while the
 * service is playing this playlist. The context menu starts track info lookups, sharing, cache
 * actions, and a chain of permission steps that ends in setting a ringtone.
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
 * Activity that lists the radio streams of this screen and controls
 * their playback through AudioService.
 */
public class Radio111182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    // Resource id used to look up the application name for sharing
    int accentColor = -1;

    // Permission request type
    private int permissionRequestType = -1;
    /**
     * Holds the list position waiting on a permission step, paired with permissionRequestType.
     * Both are -1 when no request is pending. Both are reset to -1 after each grant, denial or
     * cancel, so a later result can't act on an old track. onActivityResult resumes the chain only
     * when both are set.
     */
    private  int permissionRequestTrack = -1;

    /**
     * Each value is both a ringtone-type selector and the request code passed to
     * requestPermissions, so onRequestPermissionsResult can switch on the code alone. Context menu
     * groups 1, 2 and 3 map onto these same values in onContextItemSelected.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Ids passed to showDialog. Showing DIALOG_ID_GETTING_TRACK_INFO makes onPrepareDialog start
     * the lookup, and the lookup ends by showing DIALOG_ID_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * The item whose details are being fetched. It is written to the saved state as
     * "GettingTrackInfo", so a recreated activity knows a lookup was running. showTrackInfo,
     * resetTrackInfo, the progress dialog's cancel and onDestroy all clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or when the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Holds the uri of a live stream whose statistics lookup reported an error. hasNewHtml returns
     * false for that uri, so the next info request for the same stream shows the dialog without a
     * network lookup. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    // Local broadcast manager for the service events
    private LocalBroadcastManager localBroadcastManager;

    // Receives Broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Receives Broadcasts from the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receives Broadcasts from the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Reused toast for fast UI response
    private Toast toast = null;

    // Text and icon color of the playback controls
    private int textColor = 0xdfffffff;

    // Toolbar text color (for buttons)
    private int toolbarAccentColor = 0xdfffffff;

    // Whether the service is bound to play audio
    private boolean serviceBound = false;

    // Whether a service bind request was made
    private boolean serviceBindRequested = false;

    private CacheBinding cacheConnectionHolder;

    /**
     * Taken from the binder in onServiceConnected. It stays null until the first connection and is
     * set back to null in onDestroy, so every caller checks it first. onServiceDisconnected leaves
     * it set.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;

    /**
     * Set only by cacheConnection. When it is null, the download and delete menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // Whether the instance is being retained across a configuration change
    private boolean retainingInstance;

    // Whether ringtone assignment is allowed
    private boolean ringtoneAllowed = false;

    // Whether notification assignment is allowed
    private boolean notificationSoundAllowed = false;

    // Whether alarm assignment is allowed
    private boolean alarmSoundAllowed = false;

    // Whether sharing is allowed
    private boolean shareAllowed = true;

    // Whether the share action is shown
    private boolean shareMenuShown = true;

    // Whether the current time text is visible for the blink timer
    private boolean timeTextVisible = false;

    // The refresh action menu item (may be null)
    private MenuItem refreshMenuItem;

    // Whether to start the progress spinner when the action item is available
    private boolean startProgressWhenReady;

    // Whether the refresh menu action is shown
    private boolean needRefreshAction;

    // Whether the playlist can be expanded
    private boolean playlistExpandable;

    // Main handler for async events
    private final Handler handler = new Handler();

    // The shared activity helper
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    // The id of the track to autoplay.
    private int autoPlayTrackIndex = -1;

    // If autoplay was specified in the launch intent
    private boolean autoPlayPending;

    // The current display rotation
    private int displayRotation = -1;

    /**
     * The playlist on screen. It is replaced when the manager reports a load or an expansion.
     * isSamePlaylist against the service's playlist decides whether service events concern this
     * screen.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Blink timer for text in controls views
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public final void run() {
        // Each tick applies the current flag and then flips it, so the time text alternates
        // between shown and hidden. The blinker is started when playback is paused. Preparing,
        // Stopped and Playing stop it and make the text visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
        }
    }});


    /** The name of the shared preferences file for the audio settings. */
    private static final String ROOT_PREFERENCES_ID = "com.fenvanix.washingtonusa.AudioActivity";


    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    private View trackInfoView;


    /**
     * Refreshes the time text, and the seek bar when one was found, from the service position. A
     * position of -1 shows as "0:00". seekBar is looked up only when a Stopped broadcast arrives
     * and is cleared in onStop, so the second branch is the usual one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The chain reschedules itself every 1000 ms only while the service is
                    // playing, so it ends by itself after a pause or stop. updateNowPlayingUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False while unbound or before a playlist exists. Both broadcast receivers and the button
     * logic use it to tell this screen's session apart from a session that another screen started.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service instead of the service itself, so
            // audioService can still be null here. That is why the checks below repeat the null
            // test.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so the controls match a session that already exists. The
            // pause blink then resumes only if this playlist is the one paused.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // If the service has no playlist yet, it gets this one without auto-start. If it
                // already holds the same playlist, the activity adopts the service's instance, so
                // the current index and player state are shared rather than copied. In both cases,
                // a service playing another playlist is left alone.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio111182.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (Radio111182.this.playlist.isSamePlaylist(playlist))
                {
                    Radio111182.this.playlist = playlist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter must show the adopted instance, or rows would reflect the stale
                    // list's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay runs once. A track index from the launch intent wins over the plain
                // start-from-the-first-track request, and both are cleared after use. As in
                // updateRecyclerView, the first track starts only when playback is stopped, or
                // paused on another playlist.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !Radio111182.this.playlist.isSamePlaylist(audioService.getPlaylist()))) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Builds the share text for an item. The title is followed, in parentheses, by whichever of
     * album, artist and year are present, in that order. For example, title Song, album Disc and
     * year 1999 give "Song (Disc, 1999)". A url is appended when the item shows it. Without a
     * title, the url alone is used. A non-empty result is wrapped in R.string.listening_to; an
     * empty one is returned as is.
     */
    private String describeNowPlaying(AudioItem current)
    {
        String nowPlaying = "";

        if (current != null)
        {
            String title = current.title;
            if (title != null && title.length() > 0)
            {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Trace: title Song, artist Band, year 2001 and no album give "Song (Band, 2001)".
                // Title Song alone gives "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // The url is added only when a title exists and the item allows sharing its uri.
                // The no-title branch below uses the uri whether or not it is shareable.
                if (current.hasShareableUri()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += current.uri;
                }
            }
            else
            {
                String desc = current.uri;
                if (desc != null && desc.length() > 0) nowPlaying = current.uri;
            }
        }
        // Passes the text into the listening_to format string. An empty result lets callers
        // substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private int toolbarSwatchColor;

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected
            (ComponentName name, IBinder service)
        {
            // The cache service first switches to its data file and then loads this screen's cache
            // file if it exists, in that order.
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111182_cache.dat");
        }

        @Override
        public final void onServiceDisconnected
            (ComponentName componentName)
        {
            cacheServiceBound = false;
            // The holder is dropped so a later bind can create a fresh one.
            cacheConnectionHolder = null;
        }
    };

    private void requestStoragePermissionAndSet(final int type, final int track) {
        // The pair is stored before any dialog or request, because the outcome arrives later in
        // another callback that has only these fields to go on.
        permissionRequestType = type;
        permissionRequestTrack = track;
        // There are three routes. If the permission is already held, the ringtone is set at once.
        // If a rationale is due, a confirm dialog runs first. Otherwise the system prompt opens
        // directly. The request code is the type, so onRequestPermissionsResult can recover which
        // sound to set.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested when the user confirms.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dia, int whichButton) {
                            // The same listener serves both buttons. Only OK proceeds; Cancel or
                            // any other button clears the pending pair.
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The result will be received in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(Radio111182.this,
                                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      permissionRequestType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dia) {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Reached only when the permission is already granted. A type outside the three
            // constants sets nothing, but the pair is still cleared.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE: setRingtoneForTrack(track, RingtoneManager.TYPE_RINGTONE); break;
                case PERMISSION_REQUEST_NOTIFICATION: setRingtoneForTrack(track, RingtoneManager.TYPE_NOTIFICATION); break;
                case PERMISSION_REQUEST_ALARM: setRingtoneForTrack(track, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    private void loadPlaylist(final long maxAgeMillis)
    {
        // Asks the manager service to load the saved JSON playlist, passing the given age limit.
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.LOAD", null, this, Radio111182_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111182_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // The lookup is over, so a later cancel of the progress dialog has nothing left to cancel.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The work is posted to the handler, which was created with the activity and runs on
            // its main thread. Dialogs and fields are therefore touched there even when a task
            // callback calls in from elsewhere.
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Both null and the object returned by empty() mean no stream statistics. The
                    // dialog then shows only the item's title, and the statistics row is hidden.
                    if (stats == null || stats == ShoutcastStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // The stream's current song title follows the item title after a blank
                        // line. For example, "Jazz" and "Tune" become "Jazz", an empty line, then
                        // "Tune". An empty song title leaves the item title alone.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
                        // A non-zero status selects the online text. Current and unique listeners,
                        // peak, maximum and bitrate then follow, each on its own line.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // These three are always blanked here, so onPrepareDialog hides the artist,
                    // album and year rows for every lookup that goes through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll so a fresh result opens at the top. The saved value is
                    // used only when restoring.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by button id. cancelListener
        // covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasNewHtml(String url)
    {
        // True for any non-null uri except the one that last failed. Example: after stream A
        // errors, A gives false and stream B gives true.
        return url != null && !url.equals(lastHtml);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service that is playing another playlist counts as not playing here, so this screen
        // shows its play button.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of play and pause stays visible. The views are found lazily and cached in
        // the fields.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsAndSet(final int type, final int track)
    {
        // Changing system sounds needs the write-settings grant, which on newer systems only the
        // settings screen can give. The pair is stored so onActivityResult can continue to the
        // storage permission step.
        permissionRequestType = type;
        permissionRequestTrack = track;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dia, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens this app's write-settings page. Request code 50 is the one
                            // onActivityResult checks.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.fenvanix.washingtonusa");
                            intent.setData(uri);
                            // The result is handled in onActivityResult()
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dia) {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode goes on both this playlist and the service's playlist, which may be the same
        // object after adoption.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist checkPlaylist;
        if (audioService != null) {
            checkPlaylist = audioService.getPlaylist();
        } else {
            checkPlaylist = null;
        }
        if (checkPlaylist != null) checkPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getSharedAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {   // Store the preference for future use
                // The enum name is stored so getShuffleMode can rebuild the value with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toggle buttons show a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter and this playlist gets the field directly.
        // The name is saved under REPEAT_MODE for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {   // Store the preference for future use
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private boolean isCacheFilePresent(String path) {
        // False without a cache service or a path. Otherwise it asks the cache service for the
        // full path and checks that the file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track position when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index and state are carried over only when the service's playlist is not this
                // activity's previous playlist object. If the service plays a list that differs in
                // content from the new one, the method returns and leaves the service untouched.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the service's
                    // current item. Otherwise the item is looked up in the new list, by item first
                    // and then by uri. Example: index 3 holds another item, and the current item
                    // sits at 5 in the new list, so 5 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that wasn't found, -1, leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist. This is how savePlaybackState later records the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queueing a new toast
            // for each tap.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int themeSwatchColor)
    {
        // Sync theme color
        if (themeSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = themeSwatchColor;
            }
        } else {
            textColor = themeSwatchColor;
        }

        // Sync accent color
        toolbarAccentColor = textColor;
        // The accent color is the toolbar theme's secondary color, falling back to the text color.
        // Without a toolbar theme, it equals the text color.
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
                this, accentThemeId), textColor);
        }

        // Playback buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        // Current time
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneForTrack(int trackId, int type)
    {
        // Checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, and for ringtones a phone radio. Only when all pass does SetRingtoneService get
        // the item, folder and type. The service reports back with RINGTONE_SET or ERROR.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index, including the -1 left after a cleared request, gives null
                // and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackId) ?
                    playlist.getItem(trackId) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is cached on first use; onStop does not clear this field.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void playTrack(int index)
    {
        // The index is set on this list even when nothing plays afterwards, because no adapter
        // item or no service skips the rest.
        if (playlist != null) playlist.setCurrentIndex(index);
        // Assumes recyclerView exists, which onCreate guarantees by finding it before anything can
        // call this.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action goes through startService with the track index. The service keeps
            // running after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updateNowPlayingUi call setTrackTitle, which
            // rewrites the title for the new track.
            trackTitleView = null;
            // If a bind is still pending, the same intent binds, and onServiceConnected refreshes
            // the UI. Otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept across recreation and compared with the no_track string by the
        // broadcast handler.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeId = R.string.alarm_sound; break;
            // Only the three RingtoneManager types are valid; any other value throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * @return the analytics event name of this activity type
     */
    private static String getEventName()
    {
        // Gives "radio_event": the base is lowercased, then the suffix is appended.
        String base = "Radio";
        base = base.toLowerCase();
        base += "_event";
        return base;
    }

    private void refreshPlaylist()
    {
        // Asks the manager to expand the playlist from the track resource arrays and save it
        // afterwards. The answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111182_PlaylistManager.class);
        // Unlike the direct path in onCreate, no tracks are added here. The built list only
        // carries folder, modes and id to the manager, which fills it from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111182/radio_playlist_482854_504518_111182";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat is OFF here, but the expanded-playlist handler overwrites it with getRepeatMode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111182_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111182_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111182_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111182_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111182_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111182_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or when the menu is created; the expanded and error
        // broadcasts stop it.
        startRefreshAnimation();
    }

    private void updateRecyclerView() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111182));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        int listIndex = 0;
        // Restores the scroll position that savePlaybackState wrote under "listIndex". The default
        // is the top row.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Autoplay is handled here only when the service is already connected. Otherwise the
        // request stays pending for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0) {
                // Only start the track if playback is stopped, or paused on another playlist
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The request is cleared even when the track wasn't started, so a later load won't
                // start it.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Only start playback if it is stopped, or paused on another playlist
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getSharedAudioPreferences()
    {
        // A named preference file holds shuffle and repeat modes. The list position uses
        // getPreferences instead, which is private to this activity.
        return getSharedPreferences(ROOT_PREFERENCES_ID, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        String storedMode = getSharedAudioPreferences().getString("REPEAT_MODE", null);
        // Without a stored value the mode is OFF. Stored values come from name(), so valueOf
        // matches.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getSharedAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored choice wins. Otherwise the current playlist's mode is returned, which can be
        // null, then the service's mode, and SEQUENTIAL only when neither exists.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row not bound to data, are ignored.
        if (position < 0) return;
        playTrack(position);
        String name = getEventName();
        String label = Radio111182.this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the list position;
        // onContextItemSelected decodes both. This method adds groups 6, 1, 2, 3 and 4, each only
        // when its flag allows it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones also need a phone radio, which setRingtoneForTrack checks again.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible, -1 is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is saved by enum name, and the current index next to
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, on a
     * background thread. The activity field must be set before execute. The result says whether
     * any record changed, so onPostExecute can redraw the list. onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio111182 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The two network checks are read once per run, so every item in the loop is
                // judged by the same answers.
                boolean keepCache = NetworkUtils.isCacheAvailable();
                boolean startQueued = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is compared, and sameUrl is only acted on
                    // together with samePlaylist.
                    AudioItem playItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameUrl = item.isSameAs(playItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded record whose file is missing, or whose cache isn't
                                // kept, loses its downloaded flag. A record in DOWNLOADED state
                                // without the flag is promoted when the file exists, and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepCache && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCache && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are pushed only when downloading is allowed,
                                // and only for downloadable items that are not live streams.
                                // Records left in PLAYING or STREAMING for anything but the track
                                // this service is playing become STOPPED.
                                if (startQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {   // Make sure it starts...
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !sameUrl))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING to match
                            // the service, or PAUSED. A stopped service leaves the record as it
                            // was.
                            if (samePlaylist && sameUrl) // Playing?
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) // Paused?
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else // There is no service, just look at cache status
                {
                    // Without a service only the downloaded state is checked. Records that already
                    // agree with the files are skipped without counting as updates.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (keepCache && activity.isCacheFilePresent(cacheItem.fileName))
                                    {   // Otherwise, it needs no changes
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {   // Otherwise, it needs no changes
                                        continue;
                                    }
                                    if (keepCache && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // The list is redrawn only for a run that finished, changed something, and still has a
            // view.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStoragePermissionAndSet(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist again and starts the current index, or 0
                // when no playlist exists. Player type 3 is passed in the intent as well as set on
                // the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String name = getEventName();
                    String label = Radio111182.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move this list's index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist or mode,
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Processes and creates resources needed by the activity.
     *
     * @param savedInstanceState the bundle containing basic settings to apply
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register receiver for local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The control bar is inflated into its stub before the buttons are looked up, so the
        // findViewById calls below can find them.
        setToolbarTitle(R.string.Radio111182_activity_title);
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if (controls == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // recyclerView is dereferenced here without a check; playTrack and the receivers rely on
        // it existing.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // True when the track info dialog was open or a lookup was still pending. In that case the
        // playlist is loaded with an age of 0 instead of the usual limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the fields that onSaveInstanceState wrote under the same keys.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation can't replay an autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track starts automatically only on a fresh launch that didn't come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager isn't busy, an expandable playlist is loaded through it, and a fixed
        // one is built here and shown at once. While it is busy, the flags are worked out again on
        // a fresh start and the spinner resumes if an expansion is running; the result arrives
        // through the receiver registered in onStart.
        if (!Radio111182_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111182_track_types, R.array.Radio111182_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else  {
                // No placeholders given, load right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111182/radio_playlist_482854_504518_111182";
                expander = expander.addTracks(this, R.array.Radio111182_track_files, R.array.Radio111182_track_titles, R.array.Radio111182_track_descriptions, R.array.Radio111182_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111182_track_types, R.array.Radio111182_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio111182_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad if exists
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Track initial rotation
        Display display = ((WindowManager)getSystemService
            (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Set initial theme color while waiting for any swatch image
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // The view is inflated once per dialog creation; onPrepareDialog fills it each
                // time it is shown.
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops only a lookup that is still running. Once showTrackInfo or
                // resetTrackInfo has cleared currentTask, there is nothing to stop.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Creates the options menu of the radio list.
     *
     * @param menu the menu to populate.
     * @return true if menu items are displayed, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar as an icon, or removed when not shown.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now; startRefreshAnimation then clears the pending flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
     * Cleans up resources used by the activity.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels the lookup so its callback can't reach this instance. It also drops the service
        // reference and stops the blink timer.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu selections.
     *
     * @param item the menu item object representing the selected item.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean updatedDisplay = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                // The share text is built in this order: the service's now-playing text, unless it
                // is the no_track string, plus the item's shareable uri; then a description of
                // this list's current item; and last the app name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowTitle = audioService.getNowPlayingText();
                    if (nowTitle != null && nowTitle.length() > 0 && !nowTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                updatedDisplay = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is rebuilt, so
                // updateRecyclerView can restore it.
                savePlaybackState();
                refreshPlaylist();
                String name = getEventName();
                String label = Radio111182.this.getActivityTitleForAnalytics();
                updatedDisplay = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                updatedDisplay = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                updatedDisplay = true;
            }
            break;

            // The repeat choices are ignored without a playlist, and fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updatedDisplay = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updatedDisplay = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updatedDisplay = true;
                }
                break;

            case R.id.goto_current_track:
            {
                // This item only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updatedDisplay = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                updatedDisplay = true;
            }
            break;
        }

        // Unhandled items go to the superclass.
        if (!updatedDisplay) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position, state and index are saved whenever the activity is paused.
        savePlaybackState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is retained.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each of the five detail rows (artist, album, year, statistics, description) is shown
        // only when its text isn't empty. A missing title shows the track_has_no_title string.
        if (id == DIALOG_ID_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null)
                trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out its text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // For the progress dialog, preparing is what starts the lookup. It goes through one of
            // three task types, and each one ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream())
                {
                    // A stream whose statistics failed before skips the network and shows the
                    // dialog with no statistics.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
                            @Override
                            public final void onResult(ShoutcastStats results) {
                                showTrackInfo(item, results instanceof ShoutcastStats ? (ShoutcastStats) results : ShoutcastStats.empty());
                            }

                            @Override
                            public final void onError(String urlText, int errorCode) {
                                lastHtml = item.uri;
                                showTrackInfo(item, ShoutcastStats.empty());
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio111182$15(this, item));
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // Stream statistics are known to be unavailable for this stream
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoCallback receiver = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo results) {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }

                        public final void onError(String urlText, Exception ex) {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    };
                    // Assets are opened from the playlist folder, or from the default folder when
                    // no playlist exists. For example, folder F and file a.mp3 open F/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Radio111182$16(this, item));
                        currentTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Radio111182/radio_playlist_482854_504518_111182";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastStats.empty());
                                    Toast.makeText(Radio111182.this, R.string.failed_to_get_track_info_for_this_stream, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Radio111182$16(this, item));
                        currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the dialog is removed in a post, after preparation has
                // finished, and a toast explains there is no track info.
                if (handler != null) handler.post(new Runnable() {
                    @Override public final void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        Toast.makeText(Radio111182.this, R.string.this_stream_has_no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the stored type. Only the first grant result is checked, because one
        // permission was requested. Empty results count as a denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pair is cleared for every code, including ones handled by the superclass.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An expanded manager state triggers a
        // new expansion, and a saved state a load with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio111182_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the current state of the activity to the given bundle.
     *
     * @param outState the bundle to save the current state to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate. The pending item is stored only when a lookup is
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set playback mode in case it was changed externally
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds once per start. serviceBindRequested blocks a second bind before the connection
        // arrives, and onStop resets both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls them after
        // unregistering, so start and stop pairs stay balanced.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            // More status filters
            statusIntentFilter.addAction(
                    "com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction(
                    "com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction(
                    "com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction(
                    "com.fenvanix.washingtonusa.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.
                    registerReceiver(audioServiceReceiver, statusIntentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            // More status filters
            statusIntentFilter.addAction(
                    "com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.
                    registerReceiver(setRingtoneReceiver, statusIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written back only when it can be expanded and the manager is not
        // loading or expanding.
        if (playlistExpandable && !Radio111182_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        // Cancel any pending cache synchronize task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind requested but not yet connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updateNowPlayingUi rewrite the title.
        // Removing the callbacks ends the one-second time updates.
        trackTitleView = null;
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color. Then only the text color is applied, which applyThemeColor in
        // turn treats as take it from the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout bottomBar = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The event receiver for messages broadcast by the audio service.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles state, position, now-playing text and error broadcasts from the service. All of
         * them are ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            // Ignore broadcasts about other playlists
            if (!isPlayingThisPlaylist()) return;

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // The state name from the intent must match a PlaybackState constant, or valueOf
                // throws.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeros the time.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking and blank the time
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up only here, so the progress updater uses it
                        // only after a stop.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi restarts the one-second time updates.
                        updateNowPlayingUi();

                        // Set buttons
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they show which track is playing or
                // paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra shows as 0.
                    int extra = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extra);
                    setCurrentTimeText(TimeFormatter.format(extra));
                } else {
                    int extra = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(extra));
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");

                // Translate no track message
                if (message == null || message.length() == 0) message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it alone.
                if (message != null) setTrackTitle(message);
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
     * The event receiver for messages broadcast by the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view is null, which happens after
                // playTrack, after onStop, and on the first call.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps exactly one update chain running when this is
                    // called again.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startRefreshAnimation() {
        boolean startLater = false;
        // Expanding the refresh item's action view shows the spinner. Without the item, the
        // request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        // Also clears the pending request, so a later menu creation won't start a stale spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String status;

            String action = intent.getAction();
            // A loaded playlist replaces the current one. It takes its modes from preferences, is
            // synced into the service, shown, and written back through savePlaylist. The controls
            // are then refreshed, and the blinker resumes if this playlist is paused.
            if ("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old list, and such a service then gets the
                // new list.
                boolean startedPlaying = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) startedPlaying = true;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loaded = Radio111182_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Every load takes repeat from getRepeatMode and shuffle from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    savePlaylist();

                    if (startedPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand placeholders
                refreshPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except the list isn't saved here, since the expansion request
                // asked the manager to save it, and the spinner stops.
                boolean startedPlaying = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) startedPlaying = true;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loaded = Radio111182_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();

                    if (startedPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws. Only
                    // expansion errors need action here, which is stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: break;
                    }
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111182.PlaylistManager.action.SAVE", null, this, Radio111182_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111182_playlist.json");
        // The playlist is published as the manager's current playlist first, because the SAVE
        // request carries only the file name.
        Radio111182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private CacheSyncTask cacheSyncTask;

    private boolean canWriteSettings() {
        // The write-settings grant exists only from API 23. Older systems always count as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only a phone type of NONE, such as on a
        // tablet without a radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item id -1 means no list position and goes to the superclass.
        if (itemId == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the lookup.
        if (groupId == 6) { // view info
            if (playlist != null)
            {
                AudioItem pendingItem = playlist.getItem(itemId);
                if (pendingItem != null)
                {
                    pendingItem.type.isLiveStream();
                    pendingTrackItem = pendingItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent nextIntent = null;
        switch (groupId) {
            // Each sound type checks its flag, then takes the write-settings step first when
            // needed, then the storage permission. Both steps carry the position in
            // permissionRequestTrack.
            case 1: // set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;
            // Shares the same description format as the options menu. When the item has no text,
            // the app name is used.
            case 4: // share
                {   if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            String message;
                            AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null)
                            {
                                String nowPlaying = describeNowPlaying(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                message = nowPlaying;

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                nextIntent = shareIntent;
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

                        if (nextIntent != null)
                        {
                            startActivity(nextIntent);
                            return true;
                        }
                    }
                }
                break;
            // Download and play: the cache service downloads the item and then fires a pending
            // play intent for this track and player type. The playlist id, manager prefix, title
            // and a pending load intent go with it, so the service can reload this playlist
            // itself.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps the play and load
                        // intents from replacing each other. Two PendingIntents for the same
                        // service differ only by this code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111182_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio111182_PlaylistManager.createLoadIntent(this, "Radio111182_playlist.json");
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is started directly; otherwise a
                        // DOWNLOAD intent is sent to the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        String eventName = getEventName();
                        String label = Radio111182.this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A plain download without autoplay. It goes straight to a bound cache
                        // service, or through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // play
                {
                    // Groups 14 and 15 both play the selected track.
                    playTrack(itemId);
                    String eventName = getEventName();
                    String label = Radio111182.this.getActivityTitleForAnalytics();
                }
                return true;
            case 16: // pause
                // Pause and stop act only on the item the service is playing from this list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18: // start over
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track now playing, start over stops playback and resets its saved
                    // progress to 0. For any other track, only the progress is reset, which needs
                    // the cache service. Rows are redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete cached file
                // Deletes the cached file directly through a bound cache service, or else through
                // a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true here even when their conditions fail and nothing was done.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
       // Whether the parent screen can be reached is delegated to the shared helper with the
       // "material" key.
       return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
