/*
 * Shows a radio playlist screen and relays the user's playback choices to a bound audio service
 * and an audio cache service. In onCreate the playlist is either built directly from resource
 * arrays or requested from the playlist manager service, which answers through local broadcasts.
 * onStart binds the audio service and registers the receivers, and onStop undoes both and saves
 * the list. Play, pause, stop, previous, next and context menu actions become intents to the
 * services, while service broadcasts update the title, elapsed time, buttons and list rows. Track
 * info flows from pendingTrackItem through the progress dialog, a background lookup and
 * showTrackInfo into the alert dialog, whose fields survive recreation through the saved state
 * bundle.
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
 * Handles the on-screen control clicks itself, and also receives row clicks and context menu
 * creation from PlaylistAdapter, so all playback entry points meet in this class.
 */
public class Radio111183 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for the instance state bundle: onSaveInstanceState writes each one and onCreate reads
     * them back, so the track info dialog and refresh state survive a configuration change.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO_ITEM= "GettingTrackInfo";
    /**
     * Holds lastBad7Html across recreation, so a stream address whose stats lookup failed is still
     * skipped after a rotation.
     */
    private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carries refreshPending, meaning the refresh progress view was requested before the options
     * menu existed to show it.
     */
    private final static String STATE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own preferences from getPreferences; savePlaylistState writes all
     * three and refreshPlaylistAdapter reads the list index back to restore the scroll position.
     */
    private final static String SHAREPREF_LIST_INDEX = "listIndex";
    private final static String SHAREPREF_PLAYER_STATE = "playerState";
    private final static String SHAREPREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the app preferences file from getAppPreferences; the modes are stored as enum names
     * and read back with valueOf, so renaming an enum constant breaks values stored earlier.
     */
    private final static String SHAREPREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String SHAREPREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name handed to the playlist manager for load, save, expand and the reload intent; all
     * four must agree for the saved list to be found again.
     */
    private final static String PLAYLIST_NAME = "Radio111183_playlist.json";

    private static boolean defaultEnabled = true;

    /**
     * Static helper used only by isParentReachable, shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Minus one means not resolved yet; onCreate replaces it with the accent color, which is later
     * passed to AppInfo.getAppName for the share text fallback.
     */
    int appThemeColor = -1;
    private int toolbarColor;

    /**
     * Remembers which sound request (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and
     * which playlist index wait for a permission answer; REQUEST_NONE and -1 mean nothing is
     * waiting.
     */
    private int pendingPermissionRequest = REQUEST_NONE;
    private static final int REQUEST_NONE = -1;
    private int pendingPermissionArg = -1;

    /**
     * These codes serve both as runtime permission request codes and as switch keys in
     * setSoundWithPermission and onRequestPermissionsResult, so they must stay distinct from other
     * request codes used by the base class.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the service connection reports in and cleared in onDestroy; every use checks for
     * null because actions can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding connectionState;

    /**
     * Inflated each time the alert dialog is created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog. showTrackInfo or the lookup callbacks fill these before
     * showDialog, and they are saved and restored so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is requested until OK or cancel; it also makes onCreate
     * load the list with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; non-null means the progress dialog is up. It is saved as
     * a parcelable so a recreated activity restarts the lookup in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose stats lookup last failed; volatile because the lookup error callback
     * writes it while the main thread reads it in shouldFetchMetadata.
     */
    volatile String lastBad7Html;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private static final int TOAST_DURATION = Toast.LENGTH_SHORT;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * ARGB defaults with alpha 0xdf; applyToolbarColor replaces both with theme colors.
     */
    private int textColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;

    /**
     * Last text put in the title view; compared against R.string.no_track by the receiver and
     * saved across recreation.
     */
    private String statusText;
    /**
     * serviceBinding is true from bindService until onStop, serviceBound once the connection
     * reports in; onStop unbinds when either is set, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * Gates for the context menu entries; both onCreateItemContextMenu and onContextItemSelected
     * check them, so an entry can't act while its flag is off.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on every blink tick, so the time label alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from lookup callbacks
     * run on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * autoPlayPending is true on a fresh start that didn't come from a notification; autoPlayTrack
     * holds the "AutoPlayTrack" extra or -1. Whichever of the service connection or
     * refreshPlaylistAdapter runs with both a list and a service consumes them once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the resource arrays call for expansion; the list then goes through the playlist
     * manager and its file instead of being built in place.
     */
    private boolean playlistIsExpandable;

    /**
     * Menu group ids; the item id of each context entry carries the playlist index.
     * onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share groups,
     * and onContextItemSelected also answers the cache and playback groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_ENQUEUE = 12;
    private static final int CONTEXT_GROUP_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * The refresh action, non-null only when needRefreshAction kept it in the menu; refreshPending
     * remembers that the progress view was wanted before this item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Request code for the system write settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog; the progress dialog covers a running lookup and the alert dialog
     * shows its result.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int ALERT_DIALOG = 2;

    /**
     * Receives the bound audio service and reconciles its playlist with the one this screen shows.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service is taken from the binder's reference; the checks below handle a null
            // result.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so the controls match the service even when
            // no local list exists yet.
            updateNowPlaying();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Without a local list or a service there is nothing to hand over or adopt.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist serviceList = audioService.getPlaylist();
            // An empty service gets this screen's list, with player type 3 and auto start off so
            // nothing begins playing on its own.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else if (playlist.isSamePlaylist(serviceList)) {
                playlist = serviceList;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }

            // An explicit track from the launching intent wins. Otherwise a pending autoplay
            // starts track 0 only when the service is stopped or paused on a different list, so a
            // list that is already playing or paused here isn't restarted; both markers are
            // cleared so this runs once.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound cache service and points it at this screen's cache data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The working file is switched before the per-screen cache file is loaded, so the load
            // lands in the right file.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the connection state together with the bound flag.
            connectionState = null;
        }
    };

    /**
     * Builds the share line for one item. Non-empty album, artist and year are added in that
     * order, comma separated, inside parentheses, and the URI follows when the item allows sharing
     * it. For example, title "Song", album "Live", no artist and year "1999" give "Song (Live,
     * 1999)". Without a title only the URI is used, and a null item gives an empty string. A
     * non-empty result is wrapped by R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String title = item.title;
                // The nested branches emit album, artist and year in that order with ", " only
                // between parts that exist; artist "Band" and year "2001" alone give "Title (Band,
                // 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        }
                        else if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI follows the title after one space, for example "Title (Band) " followed
                // by the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An empty result is returned unwrapped so callers can detect it and fall back to the app
        // name.
        if (text.length() == 0) {
            return text;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a sound request once storage write permission is granted, or asks for it. The request
     * and index are stored first because the rationale dialog and onRequestPermissionsResult both
     * pick them up later.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = type;

        // Without permission the method returns after asking; the answer arrives in
        // onRequestPermissionsResult, which then calls setSound with the stored index.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field as request code because the
                                        // listener runs after this call has returned.
                                        ActivityCompat.requestPermissions(Radio111183.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusal in the rationale dialog clears the stored
                                        // request, so a later grant for another code can't apply
                                        // this index.
                                        pendingPermissionRequest = REQUEST_NONE;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() { // Cancel
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionRequest = REQUEST_NONE;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            return;
        }
        // Permission already held: the request code maps to a RingtoneManager type; any other code
        // sets nothing but still clears the stored request below.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSound(type, RingtoneManager.TYPE_ALARM);
                break;

        }
        // Cleared after running, so onActivityResult won't replay the request.
        pendingPermissionRequest = REQUEST_NONE;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved list file, accepting a copy up to maxAge
     * milliseconds old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void playLoadIntent(long maxAge) {
        Intent loadIntent = new Intent(
                "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.LOAD", null, this,
                Radio111183_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Turns a stream stats result into the alert dialog's fields. Task and item are cleared at
     * once so a cancel of the progress dialog finds nothing; the dialog work is posted to the
     * handler because the lookup callback may not run on the main thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastStats trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String info;
                    // The reference check against ShoutcastStats.empty() separates a real answer
                    // from the fallback passed on error or when the address is skipped.
                    if (trackResult != null && trackResult != ShoutcastStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the station title after a blank line,
                        // for example "Station", empty line, "Song"; otherwise the item title
                        // stands alone.
                        trackInfoTitle = trackResult.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + trackResult.getSongTitle()
                                : item.title;
                        String onlineLabel = getString(R.string.metadata_status_offline);
                        // A status of 0 reads as offline and any other value as online.
                        if (trackResult.status != 0) {
                            onlineLabel = getString(R.string.metadata_status_online);
                        }
                        // Builds one line each for status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined with the platform line
                        // separator.
                        info = new StringBuilder()
                                .append(onlineLabel).append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate,
                                        trackResult.bitrate))
                                .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Stream stats carry no artist, album or year, so those sections are cleared
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // dialog views.
                    showDialog(ALERT_DIALOG);
                    shouldFetchMetadata(item.uri);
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
        pendingTrackItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to both the local list and the service's list, since they can be separate
     * instances, then persists it by enum name. commit writes synchronously, so getShuffleMode
     * sees the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(SHAREPREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message; the options menu passes null, the
        // on-screen toggle passes text.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode
     * instead of a direct field write on its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(SHAREPREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both OK and Cancel, and it tells them apart by the which argument; back
     * or touching outside the dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onButtonClicked, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, onButtonClicked)
        .setNegativeButton(android.R.string.cancel, onButtonClicked)
        .setOnCancelListener(onCancel)
        .create().show();
    }

    /**
     * Shows the pause button only when the caller reports playing and the service holds this
     * screen's list; otherwise the play button shows. Both buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean cachedPlaying = false;
        if (playing) {
            if (isPlaylistPlaying()) {
                cachedPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(cachedPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(cachedPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's cache path exists; CacheSyncTask uses it to correct stale download records.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null address and for the one that last failed, so a failing stream is not
     * queried again.
     */
    private boolean shouldFetchMetadata(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Explains why the system write settings permission is needed. OK opens the system screen for
     * this package; onActivityResult then resumes setSoundWithPermission with the stored request
     * and index.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = type;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open directly on
                                // this app's entry.
                                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(intent, REQUEST_CHECK_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = REQUEST_NONE;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = REQUEST_NONE;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its current track. The new list
     * takes the service's current index and player state first, so a reload during playback
     * doesn't reset the position shown.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service plays a different list than this screen's current one, and the
                // new list isn't the same as it either, the method returns and leaves the
                // service's list alone.
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used unless it is -1 or its item no longer
                    // matches the service's current item; then the item is searched in the new
                    // list, first as an item and then by URI.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists are identical, so rows show the
                // service's true state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the guard above didn't return, including when the service had no
            // list yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages and reuses the single toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", TOAST_DURATION);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111183_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability is decided by the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system settings screen returns, a granted permission resumes the stored sound
     * request; a refusal clears it. The checks against -1 match REQUEST_NONE and the empty index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else {
                pendingPermissionRequest = REQUEST_NONE;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the on-screen controls by view id; every playback action goes to the service as
     * an intent built with the service's own action strings and class.
     */
    @Override
    public void onClick(View arg0) {
        if (arg0 != null) {
            int id = arg0.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, so the track index in
                    // the intent refers to this list; without a list the index defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, previous goes to the service. Otherwise
                // only the local cursor moves and the rows are redrawn; nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                // Same split as previous: the service skips when this list is playing, else the
                // local cursor advances with reason MANUAL.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click from it turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // a null mode starts the cycle from OFF.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
     * The item id is the playlist index given when the menu was built, and -1 is passed to the
     * base class. The group id picks the action, and each handled group returns true even when a
     * guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog matters: onPrepareDialog reads
                        // pendingTrackItem to choose and start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            case CONTEXT_GROUP_RINGTONE:
                // Each sound entry first needs the system write settings permission on API 23 and
                // above; with it, the storage permission check in setSoundWithPermission follows.
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_RINGTONE, itemId);
                    }
                    else {
                        setSoundWithPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_NOTIFICATION, itemId);
                    }
                    else {
                        setSoundWithPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;
            case CONTEXT_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_ALARM, itemId);
                    }
                    else {
                        setSoundWithPermission(REQUEST_ALARM, itemId);
                    }
                }
                return true;
            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText; an item with neither
                            // title nor URI falls back to "listening to" with the app name.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appThemeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts the service with the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_GROUP_CANCEL:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_GROUP_ENQUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that aren't live streams are queued, and AUTOPLAY
                    // false keeps the finished download from playing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent matters because
                        // PendingIntent.getService with flags 0 would return an existing matching
                        // PendingIntent and keep its old extras.
                        int requestId = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // Builds the play intent the cache service fires for this track: it names
                        // the index, player type 3, the list id, the playlist manager preference
                        // prefix and the title if present.
                        Intent playIntent = new Intent(
                                "com.fenvanix.washingtonusa.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra(
                                "com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111183_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }
                        // A second PendingIntent wraps the playlist manager's load intent for this
                        // file, so the audio service can reload the list.
                        Intent reloadIntent = Radio111183_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                        // Without a PendingIntent no download starts, and a toast reports that the
                        // audio service couldn't be started.
                        if (pi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // The bound service gets the PendingIntent directly; otherwise it travels
                        // in the DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pi);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Play and resume share one path, since playTrack restarts from the chosen index
            // either way.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESUME:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track, so pausing another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_GROUP_CLEAR:
                // Clear needs the bound audio service. For the current track playback stops and
                // its stored progress resets to 0; for any other row only the progress resets,
                // which needs the cache service. Rows redraw only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls and list, restores saved state, then either starts a playlist load
     * through the manager or builds the list from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111183_activity_title);

        // The stub becomes the radio controls layout; NO_ID as inflated id keeps the layout's own
        // view ids, which the findViewById calls below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when rows change but the adapter's size
        // doesn't.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeColor == -1) {
            appThemeColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            // A saved pending item means a lookup was running; onPrepareDialog restarts it when
            // the progress dialog is restored.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status line is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh create, so a rotation doesn't replay
            // the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification don't autoplay, because they return to audio that is
        // already running.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A new load or build starts only while the manager is idle; otherwise the running job's
        // broadcast delivers the list.
        if (!Radio111183_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio111183_track_types,
                    R.array.Radio111183_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 1000 * 24 is 86,400,000 milliseconds, so a saved list up to a day old
                // is accepted. With track info open or loading, 0 is passed instead.
                long maxAgeDesired = 60 * 60 * 1000 * 24; // 24 hours
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeDesired = 0;
                }
                playLoadIntent(maxAgeDesired);
            }
            else {
                // A list that needs no expansion is built directly from the file, title,
                // description and type arrays under this screen's asset folder, with the stored
                // shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111183/radio_playlist_482854_504518_111183";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio111183_track_files, R.array.Radio111183_track_titles,
                        R.array.Radio111183_track_descriptions, R.array.Radio111183_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as list id gives lists made by this screen the same id across
                // loads and expansions.
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy only a fresh start recomputes the flags; a restored one
            // keeps its saved values.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio111183_track_types,
                        R.array.Radio111183_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion in progress shows the refresh progress view until the EXPANDED or ERROR
            // broadcast clears it.
            if (Radio111183_PlaylistManager.isExpanding(this)) {
                collapseRefresh();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no body text color was given, so applyToolbarColor takes it from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates controls, but only while the
     * service holds this screen's list; broadcasts for another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by PlaybackState enum name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets progress to 0:00 before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps back to the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row playing state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time label follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; a stopped service blanks the title
                // instead unless it already shows that message.
                if (newName == null || newName.length() == 0) {
                    newName = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newName = "";
                }
                setTrackTitle(newName);
            }
            else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // Error text replaces the title line; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Creates the two dialogs once; showDialog reuses them until removeDialog, and onPrepareDialog
     * fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ALERT_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a later save doesn't
                        // reopen the dialog after recreation.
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
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running lookup and clears the pending item;
                        // removeDialog discards this instance so the next lookup gets a fresh
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar. The refresh action is kept only when the list can
     * be expanded, and a progress view requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                collapseRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class variant takes the inflater and a trailing false in addition to the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and stops the blink timer so neither calls back into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items need a list and otherwise fall through to the base class;
     * shuffle items don't, since the mode is persisted either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistAdapter can
                // restore it once the EXPANDED broadcast arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred when it has a current track, with
                // its URI appended when shareable; a text equal to the no-track message is not
                // shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, player state and current index every time the screen leaves the
        // foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills the alert dialog from the trackInfo fields, or starts the lookup for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream stats, description) shows its heading, rule
        // line and text only when its value is non-empty and is hidden otherwise; a missing title
        // shows the track_has_no_title text.
        if (id == ALERT_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; it restores
                        // trackInfoScrollY, which is 0 for a new lookup and the saved offset after
                        // recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // The lookup depends on the item: live streams query stream stats, assets are read
            // from the APK and everything else is fetched by URI.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    // A stream whose address failed last time skips the network and shows the
                    // dialog with empty stats.
                    if (!shouldFetchMetadata(html)) {
                        showTrackInfo(item, ShoutcastStats.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    StreamInfoTask.Listener responseListener = new StreamInfoTask.Listener() {
                        @Override
                        public void onError(String html, int errorCode) {
                            // Remember the failing address so it is not queried again
                            lastBad7Html = html;
                            showTrackInfo(item, ShoutcastStats.empty());
                        }

                        @Override
                        public void onResult(ShoutcastStats track) {
                            showTrackInfo(item, track);
                        }
                    };
                    // The task reports through Radio111183$15, built with this activity and the
                    // item; it is stored so cancel and onDestroy can stop it.
                    StreamInfoTask task = new StreamInfoTask(new Radio111183$15(this, item));
                    trackInfoTask = task;
                    task.execute(new String[] {
                        html
                    });
                }
                else {
                    // Non-stream items share one callback object built with this activity and the
                    // item.
                    pendingTrackItem = item;
                    Radio111183$16 listener = new Radio111183$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String soundTag = item.uri;
                            // The asset path is the playlist folder plus the item URI, with the
                            // fixed folder when no list exists; folder "a/b" and URI "c.mp3" give
                            // "a/b/c.mp3", and an empty folder leaves the URI alone.
                            String assetsSubdirectory = playlist != null ? playlist.folder
                                    : "Radio111183/radio_playlist_482854_504518_111183";
                            String path = soundTag;
                            if (assetsSubdirectory != null && !"".equals(assetsSubdirectory)) {
                                path = assetsSubdirectory + "/" + soundTag;
                            }
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e) {
                            // An asset that can't be opened clears the lookup state and removes
                            // the progress dialog through the handler, so no alert dialog follows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }

                        }
                        // Returning here keeps the remote task below from also starting for an
                        // asset.
                        return;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {
                        item.uri
                    });
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the playlist index comes from the stored field.
     * A denial does nothing, and the stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = REQUEST_NONE;
        pendingPermissionArg = -1;
    }

    /**
     * Only an expandable list is refreshed on return: the EXPANDED status expands again from the
     * arrays, the SAVED status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus playlistRestartStatus = Radio111183_PlaylistManager.readStatus(this);
            if (playlistRestartStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistRestartStatus == PlaylistStatus.SAVED) {
                long maxAgeDesired = 60 * 60 * 1000 * 24; // 24 hours
                playLoadIntent(maxAgeDesired);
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
        // Marks that state is being retained for a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a lookup runs, so its absence on restore means
        // none was running.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, pendingTrackItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBad7Html);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // value is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_ACTION, refreshPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reads the playback mode each time the screen starts.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // The flags keep a second bindService while one is connected or pending. BIND_AUTO_CREATE
        // creates the service if it doesn't exist; player type 3 matches what the rest of this
        // screen sends.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts stay inside this process; the filters must list every action the
        // receivers test, or those branches never fire.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            //register the receivers
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service isn't connected yet this does nothing, and onServiceConnected calls it
        // again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back to its file unless a load or expansion is running.
        if (playlistIsExpandable && !Radio111183_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any running cache sync so it doesn't touch the list after the screen has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped and the 1-second progress callbacks removed from both views that may
        // have scheduled them, so the loop ends with the screen.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        seekBar = null;

        // Clears the refresh progress view and any pending request.
        expandRefresh();
    }

    /**
     * -1 means no toolbar color was found; otherwise the controls bar gets the toolbar background.
     * The text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int bodyTextColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the text color from the argument or, for -1, from the toolbar theme, derives the
     * secondary control color, and tints the play, pause and stop buttons and the title and time
     * labels.
     */
    private void applyToolbarColor(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context textColorResId = ThemeUtils.getThemedContext(this, themeResId);
                textColor = ThemeUtils.getTextColor(textColorResId);
            }
        }
        else {
            textColor = bodyTextColor;
        }
        controlColor = textColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context textColorResId = ThemeUtils.getThemedContext(this, themeResId);
            controlColor = ThemeUtils.getSecondaryColor(textColorResId, textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts SetRingtoneService for the item at position. External storage must be mounted, live
     * streams are refused and the ringtone type needs telephony; the service's answer comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra(
                            "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra(
                            "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (Marshmallow) apps need no separate grant, so writing system settings counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the row at position. The local index is set first, then the item is read from the
     * adapter; without an adapter or item nothing is sent. The service gets this list before the
     * play intent so the index matches.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the view reference makes updateNowPlaying write the new title.
            trackTitleView = null;
            // A play before binding completes also binds with the play intent; once bound, the
            // display updates at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even when the view isn't found yet, so onSaveInstanceState can still
        // save it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the row index as every item id. The ringtone entry also
     * needs telephony, and an index outside the list gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A private preferences file for the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for scroll and track state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one the local list's mode, then the service's, then SEQUENTIAL
     * is used. A stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAppPreferences().getString(SHAREPREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call and repoints it afterwards, then scrolls to the saved
     * row. With both a list and a service it consumes the autoplay markers by the same rules as
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111183));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(SHAREPREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * "Playing" here means the service holds this list, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Visibility is restored because the timer may stop while the label is hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes title, elapsed time and buttons from the service when it holds this list. The
     * title is written only when the view reference was reset, a -1 position shows 0:00, and
     * playing starts the 1-second progress loop.
     */
    private void updateNowPlaying() {
        int position;

        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first keeps repeated calls from running two loops at
                    // once.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Copies the service position to the seek bar and time label, then reschedules itself 1000 ms
     * later while the service plays; it stops once playback ends or the service is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            int position;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    // A -1 position is passed to the seek bar as is, while the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips blinkVisible and shows or hides the time label, so a paused track's time
     * flashes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager to expand the resource arrays into a full list and save it. A
     * template list with folder, modes and id goes through a static setter, the arrays by resource
     * id; the progress view stays until EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111183_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111183/radio_playlist_482854_504518_111183";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlistForExpanding = expander.build();
        Radio111183_PlaylistManager.setCurrentPlaylist(playlistForExpanding);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111183_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111183_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111183_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111183_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        collapseRefresh();
    }

    /**
     * The list to save goes to the manager through its static setter, and only the file name
     * travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvanix.washingtonusa.Radio111183.PlaylistManager.action.SAVE", null, this,
                Radio111183_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio111183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SHAREPREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SHAREPREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SHAREPREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the refresh progress by expanding the action view of the refresh item; before the menu
     * exists the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void collapseRefresh() {
        boolean pendingRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pendingRefresh = false;
        }
        this.refreshPending = pendingRefresh;
    }

    /**
     * Collapses the refresh action view and clears any pending request.
     */
    private void expandRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Checks each list item's cache record against the files on disk and against what the service
     * plays, in the background, and returns whether anything changed. The activity field must be
     * set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111183 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                if (cacheService != null) {
                    // Storage availability decides whether downloaded files can count as present;
                    // the download flag decides whether queued items start.
                    boolean storageAvailable = NetworkUtils.isCacheAvailable();
                    boolean cacheInBackground = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                        // When another list is playing, an empty item stands in, so isSameAs gets
                        // a non-null argument.
                        AudioItem currentItem = playlistIsPlaying
                                ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int itemCount = activity.playlist.size();
                        for (int position = 0; position < itemCount; position++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(position);

                            if (item == null) {
                                continue;
                            }

                            String fileUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            boolean isTracked = cacheService.isTracked(fileUri);
                            if (isTracked) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!storageAvailable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            cacheService.setDownloaded(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            cacheService.setDownloaded(fileUri, true);
                                    }
                                    else {
                                            cacheService.setStatus(fileUri,
                                                    CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when background downloads
                                // are allowed, and only if downloadable and not live.
                                if (cacheInBackground && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        if (!playlistIsPlaying || !isCurrentItem) {
                                        cacheService.setStatus(fileUri,
                                                    CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service, whether or not it had a cache record.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                            cacheService.setStatus(fileUri,
                                                    CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                            cacheService.setStatus(fileUri,
                                                    CacheItem.CacheState.PLAYING);

                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                        cacheService.setStatus(fileUri,
                                                CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    else {
                        // Without the audio service only the file checks run; playback marks are
                        // left as they are.
                        int itemCount = activity.playlist.size();
                        for (int position = 0; position < itemCount; position++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(position);
                            if (item == null) {
                                continue;
                            }
                            String fileUri = item.uri;

                            boolean isTracked = cacheService.isTracked(fileUri);
                            if (!isTracked) {
                                continue;
                            }
                            CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                            if (cacheItem.downloaded) {
                                if (!storageAvailable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(fileUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(fileUri, true);
                                }
                                else {
                                        cacheService.setStatus(fileUri,
                                                CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task wasn't cancelled.
            boolean changed = (Boolean)result;
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the result of the asset or URI info tasks. A null result falls back to the item's
     * own fields, and the stream stats section stays empty. The track info dialog takes its fields
     * from Radio111183$16 (TrackInfoCallback); this one is kept as written.
     */
    private final class ItemInfoBgTaskListener {

        private AudioItem item;

        ItemInfoBgTaskListener(AudioItem item) {
            this.item = item;
        }

        public void onProgressUpdate(String text, Object extra, int percent) {
        }

        public void onPostExecute(Object extraParam, AudioItem result) {
            trackInfoTask = null;
            pendingTrackItem = null;
            // Removing the progress dialog before showing the alert means the next lookup gets a
            // fresh progress dialog.
            removeDialog(PROGRESS_DIALOG);

            AudioItem info = result != null ? result : item;
            trackInfoTitle = info.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
            trackInfoShoutcast = "";
            trackInfoDescription = info.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(ALERT_DIALOG);
        }
    }


    /**
     * Takes the playlist manager's results: loaded or expanded lists replace the screen's list, a
     * missing file triggers expansion and errors end the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as playing this list
                // when it has none or the same one.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list gets the stored repeat and shuffle settings, whatever the file
                // held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString(SHAREPREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static getter; a null result
                // leaves the current list untouched.
                Playlist loadedPlaylist = Radio111183_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // Writes the list back to its file with the stored modes just applied.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service restarts blinking on the refreshed screen.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString(SHAREPREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio111183_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress view whether or not a list arrived.
                expandRefresh();
            }
            else if ("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.washingtonusa.Radio111183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed by PlaylistStatus enum name; only an expansion error
                // changes the screen, by ending the refresh progress view.
                String statusStr = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            expandRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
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
}
