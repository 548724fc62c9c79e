/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, keeping the play and pause buttons, time display and list rows in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through Radio111163_PlaylistManager, whose results return
 * as broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop unbinds and unregisters them, so any code that uses audioService must
 * handle it being null. Ringtone actions from the context menu pass through a write-settings check
 * and then a storage-permission check, with the request held in pendingRequestCode and pendingType
 * across the asynchronous replies. Track info is fetched by background tasks whose callbacks swap
 * a progress dialog for the info dialog. Shuffle and repeat modes persist in shared preferences.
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
 * Acts as the row click and context-menu listener for its own PlaylistAdapter, and as the click
 * listener for the transport buttons wired up in onCreate.
 */
public class Radio111163 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * onStart registers each receiver with broadcastManager only while its field is null, and
     * onStop unregisters it and sets it back to null, so a non-null field means a live
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers use it, so they hear only broadcasts sent inside
     * this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch is not -1. It is then painted as
     * the background of the music controls.
     */
    private int swatchColor;
    /**
     * onStop cancels and clears this task, which owns a back reference to the activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog. onCreateDialog inflates a new one each time that dialog
     * is built, onPrepareDialog fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    View trackInfoView;
    /**
     * Vertical offset of the dialog's description ScrollView. It is reset to 0 whenever fresh info
     * arrives, saved under "TrackInfoScrollY", and applied again by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog. A null or empty value hides its heading, divider
     * and text, and every one of them is saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null from the moment the context menu asks
     * for info until a callback or a cancel clears it, and it is saved as the "GettingTrackInfo"
     * parcelable so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * TrackMetadataCallback.onError writes this for error codes -1 and -3, and isNewTrackInfo
     * reads it. It is volatile so that a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshList to see it consumes it, and either may then start track 0.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu entry whose expanded action view serves as the refresh spinner. It is null before
     * the menu is built and whenever the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the spinner that came before refreshItem existed.
     * onCreateOptionsMenu replays it, and the value is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Keeps the refresh entry in the options menu. It is true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be showing. onPrepareDialog fills the dialog only when
     * this is set, so every path sets it before calling showDialog, and the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playbackTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Extra that carries the playlist position for the service's play action. Both playTrack and
     * the download-then-play path fill it.
     */
    private static final String TRACK_INDEX_PARAM = "com.fenvanix.washingtonusa.extra.TRACK_INDEX";

    /**
     * The cache service switches to this file as soon as it connects, before it loads the
     * activity-specific cache file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * -1 means not yet chosen. onCreate replaces it with the app accent colour, and the share
     * fallback text passes it to AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which serve
     * as runtime-permission request codes.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * These three values are both runtime-permission request codes and ringtone kinds.
     * onRequestPermissionsResult and setTrackRingtoneWithPermission map each one to its
     * RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * -1 means no request is pending. pendingType holds the playlist position of the track, not a
     * ringtone type. Both are set when a permission flow starts and reset on every decline, cancel
     * and completion.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Bundle key that carries statusText across recreation, so onCreate can show the last title
     * again before the service reconnects.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private String statusText;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * ARGB defaults. applyThemeColors overwrites both values during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding is true from bindService until onStop. Either flag stops onStart from binding
     * a second time and makes onStop call unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries appear and which selections are acted on. The
     * ringtone entry also requires isPhoneCapable.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    private static boolean enabled = true;

    /**
     * May be null. The Stopped branch of the receiver looks it up, and progressRunnable falls back
     * to updating only the time text when it is absent.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each blink tick applies this visibility and then flips it, so the position text flashes
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Started when the state becomes Paused. It is stopped on Preparing, Playing and Stopped, each
     * time with the time view forced visible so it never stays hidden after blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Static and shared by every instance. Only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper. Lookup callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run copies the service position into the seek bar and time text, showing "0:00" when
     * the position is -1. It reposts itself one second later only while the service reports
     * playing, so the chain ends by itself when playback halts, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String formatted;
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    } else {
                        // A position of -1 reaches setProgress here, and ProgressBar clamps any
                        // value below its minimum.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it takes the service from the binder's weak reference. It switches the cache to
     * CACHE_FILENAME first and then calls loadIfNotMissing with the activity's own cache file
     * name, so the load happens with the new file already in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.changeFile(CACHE_FILENAME);
            cacheService.loadIfNotMissing("Radio111163_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the playback task are cleared. cacheService keeps its last
            // reference.
            cacheBound = false;
            playbackTask = null;
        }
    };

    /**
     * Builds share text from an item. A title is followed by a bracketed list of whichever of
     * artist, album and year are non-empty, and then by the URI when the item has a shareable one.
     * Without a title the raw URI is used alone. A null item or no usable data gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // For example, title "Song" with artist "A", no album and year "1999" gives "Song
                // (A, 1999)". With only an album "B" it gives "Song (B)". The brackets appear only
                // when at least one of the three is set.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the URI is used whether or not hasShareableUri would allow it.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format. An empty result stays empty
        // so that callers can spot it and substitute the app name.
        text = (text.length() > 0) ? getString(R.string.listening_to, text) : text;
        return text;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * requestCode is one of REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM, and type is
     * the playlist position. Both are stored as pending first because the permission answer
     * arrives later in onRequestPermissionsResult. If storage permission is already granted the
     * ringtone is set at once; otherwise a rationale dialog or the system prompt is shown.
     */
    private void setTrackRingtoneWithPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirmation dialog comes first. Its OK
            // button asks for the permission with the stored request code, so the answer still
            // maps to the right ringtone kind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111163.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // The negative button shares this branch with any other button
                                // value, so anything except OK abandons the request.
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // A request code outside the three known ones does nothing here, but the pending
                // fields are still cleared below.
                case REQUEST_RINGTONE:
                    setRingtoneFromTrack(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromTrack(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromTrack(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers the back key and outside touches, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Each known request code maps to its RingtoneManager type and acts only on a first grant. An
     * empty result array means the request was interrupted, which is treated as a denial. The
     * pending fields are cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Runs on return from the system write-settings screen. resultCode is ignored and canWrite is
     * checked again. If access was granted and a request is pending, the flow moves on to the
     * storage-permission step, which stores the same pending values again; otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    setTrackRingtoneWithPermission(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }

        // The superclass still receives every result, including REQUEST_MODIFY_SYSTEM_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false for null and for a value equal to lastBadHtml. For example, after onError
     * records URI U with code -1, the next info request for a stream at U opens the dialog with
     * empty stats and starts no network task.
     */
    private boolean isNewTrackInfo(String html) {
        final boolean result;
        result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON playlist, passing the accepted age
     * in milliseconds. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist.
     */
    private void loadPlaylistIfFresh(long ageInMilliseconds) {
        final Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.LOAD",
                null, this, Radio111163_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
                "Radio111163_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /** The track-info callbacks' steps: the lookup is over, the dialog opens at the top, a dialog left from an earlier track is dropped. */
    void dismissTrackInfoDialog() { metadataTask = null; pendingTrackItem = null; }
    /**
     * Only the scroll offset is reset here. Callers fill the trackInfo strings before calling it.
     */
    void setTrackInfo() { trackInfoScrollY = 0; }
    /**
     * removeDialog discards the managed dialog instead of hiding it, so the next showDialog
     * rebuilds it through onCreateDialog with a fresh trackInfoView.
     */
    void unloadAdsAsync() { removeDialog(TRACK_INFO_DIALOG_ID); }

    /**
     * Success path for live-stream lookups. The task fields are cleared at once, which keeps the
     * progress dialog's cancel listener from cancelling a finished task. The dialog work is posted
     * because the caller's thread is not known here.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastStats result) {

        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The order matters. The progress dialog goes first and the fields are filled
                    // next; showingTrackInfo must be true before showDialog because
                    // onPrepareDialog, which showDialog runs, fills the views only when it is set.
                    removeDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The result is compared by identity with ShoutcastStats.empty(), so only a result other than
     * that value builds the stats block. The title becomes the item title, a blank line and the
     * stream's song title when one exists. The stats text has five lines: status (online when
     * status is non-zero), current and unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats result) {
        String shoutcastText;
        if (result != null && result != ShoutcastStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so that their sections hide, because stream lookups
        // carry none of them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the request as pending, then asks for confirmation. OK opens the system
     * write-settings screen for this package with result code 50, and onActivityResult continues
     * the flow. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings screen directly on this app's
                        // entry instead of the full list.
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        Radio111163.this.startActivityForResult(intent,
                                REQUEST_MODIFY_SYSTEM_SETTINGS);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite only exists from API 23, so on older releases the check always
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Also returns true when no TelephonyManager is available. Only a reported phone type of NONE
     * makes it false, and that both hides the ringtone entry and makes setRingtoneFromTrack refuse
     * the ringtone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. A service without a playlist
     * simply takes it. When the service holds a different object that still counts as the same
     * playlist, the new one inherits the service's current track. When it is a different playlist
     * altogether, the service is left untouched. Every applied playlist copies the service's
     * player state.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist playlistOld = this.audioService.getPlaylist();
            if (playlistOld != null) {
                Playlist.ensureInitialized();
                if (!playlistOld.equals(this.playlist)) {
                    // Selected playlist is different from expected playlist. Check for matching new playlist.
                    if (playlistOld.isSamePlaylist(playlist)) { // Just expanded
                        int index = playlistOld.getCurrentIndex();
                        // The old index is kept only while it still points at the item the service
                        // is playing. For example, with an old index of -1 and the service playing
                        // URI U, found at position 4 of the new list, the new current index
                        // becomes 4.
                        if (index == -1 ||
                                !AudioItem.areSame(playlistOld.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    // If identity matching fails, the item is matched by URI, so a
                                    // rebuilt item object for the same stream is still found.
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, or one out of range, leaves the new playlist's own
                        // current index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        // There is definitely no match. Do not apply new playlist to service.
                        return;
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            // The same player type value 3 that this activity passes as the PLAYER_TYPE extra
            // everywhere else.
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored. The Toast is created once with empty text and then
     * retargeted on each call.
     */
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
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone is only set on a phone-capable device.
     * Each failure shows a long toast, naming the kind through getRingtoneTypeName where relevant.
     * On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        final AudioItem item;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and kept. Unlike trackTitleView, it is not cleared in onStop.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track on the activity playlist, then reads the item from the adapter rather than
     * the playlist. Nothing happens without an adapter item and a service. Autostart is turned off
     * before the play intent carries the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_PARAM, trackIndex);
                startService(intent);
                // Clearing the cached view makes the next refreshPlaybackUi fetch the service's
                // now-playing text again, since that method sets the title only while this field
                // is null.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    // Service is not bound. Bind it.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the Stopped
     * handling still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Every caller in this activity passes one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // ContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // private constants
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_GROUP_ID = 6;
    private static final int PLAY_NOW_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_QUEUED_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int STOP_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_CACHE_CONTEXT_MENU_GROUP_ID = 19;

    // ItemClickListener
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event": the lower-cased "Radio" joined to "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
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
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop send service actions only while
     * a service is bound. Previous and next go to the service when it is playing this playlist;
     * otherwise they move the activity's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // getCurrentIndex can return -1 when nothing is selected, and that value is
                    // sent as is. 0 is used only when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_PARAM, index);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, and any
                // mode other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode is treated as OFF, so the next tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The item id carries the row position, and -1 means the item is not one of the row entries,
     * so it goes to the superclass. A group id not listed below also goes there. Every handled
     * group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Shares the selected row. Text from buildNowPlayingText is used when present;
            // otherwise the app name fills the listening_to text. Only a successfully built intent
            // is started.
            case SHARE_CONTEXT_MENU_GROUP_ID: {
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Only records the item and opens the progress dialog. The lookup itself starts in
            // onPrepareDialog for that dialog.
            case AUDIO_CONTEXT_MENU_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // The ringtone, notification and alarm groups share one pattern: if settings cannot be
            // written, the write-settings screen is requested first; otherwise the flow goes
            // straight to the storage-permission step. The row position travels as the type.
            case AUDIO_CONTEXT_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackRingtoneWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case ALARM_CONTEXT_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackRingtoneWithPermission(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            // Download then play. A PLAY intent for AudioService carries the index, player type,
            // playlist id, manager prefix and title, together with a PendingIntent that can reload
            // the saved playlist. The play intent is then wrapped in its own PendingIntent and
            // handed to the download.
            case PLAY_NOW_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes.next().
                        // Since PendingIntent matching ignores extras, this stops the reload and
                        // play intents from collapsing into an earlier one.
                        int downloadIntentId = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = cachedItem.title;
                        intent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra(TRACK_INDEX_PARAM, position);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111163_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }
                        Intent reloadIntent = Radio111163_PlaylistManager.createLoadIntent(this,
                                "Radio111163_playlist.json");
                        PendingIntent reload = PendingIntent
                                .getService(this, RequestCodes.next(),
                                        reloadIntent, 0);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", reload);
                        PendingIntent notify = PendingIntent
                                .getService(this, downloadIntentId,
                                        intent, 0);
                        if (notify != null) {
                            if (cacheService != null) {
                                cacheService.download(cachedItem.uri, false, true, notify);
                            } else {
                                intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", cachedItem.uri);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", notify);
                                startService(intent); // Must use startService() here because device may be rotating
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playback. Live streams and items that are not downloadable are
            // skipped without any message.
            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(cachedItem.uri);
                        } else {
                            intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", cachedItem.uri);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(intent); // Must use startService() here because device may be rotating
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service, and this group has no intent fallback.
            case CANCEL_QUEUED_CONTEXT_MENU_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        cacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            case PLAY_CONTEXT_MENU_GROUP_ID:
            case RESUME_CONTEXT_MENU_GROUP_ID:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case PAUSE_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // When the row is the service's current track, playback stops and the cached progress
            // for its URI resets to 0; for any other row only the progress resets. The list is
            // redrawn only when one of these happened.
            case STOP_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the connected cache service, or otherwise through a DELETE intent
            // carrying the URI.
            case DELETE_CACHE_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(cachedItem.uri);
                        } else {
                            intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", cachedItem.uri);
                            startService(intent); // Must use startService() here because device may be rotating
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The callback classes below use the literals 2 and 3, which must keep matching these ids.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int REFRESH_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Steps run in a fixed order: inflate the controls and wire the buttons, set up the list,
     * restore saved state, read the launch extras, and only then pick the playlist source, because
     * that choice depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111163_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it, rather than
            // taking one from the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Must be set before any use, since playTrack, refreshList and the receivers call
        // recyclerView without checking for null.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoLoading = false;
        boolean fromNotification = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoLoading = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored title is shown at once, before the service reconnects and supplies fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra counts only on first creation, so recreating the activity on
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no second load starts. The expandable flag is
        // recomputed only on a fresh start, and the spinner appears if an expansion is running.
        boolean loading = Radio111163_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111163_track_types, R.array.Radio111163_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes age 0 when the info dialog was showing or a lookup was pending, and one
                // day otherwise: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylistIfFresh(showingTrackInfo || trackInfoLoading ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // A playlist that is not expandable is built at once from the file, title,
                // description and type arrays. It takes shuffle from preferences, has repeat OFF,
                // and gets the class name as its id, the same id expandPlaylist uses. refreshList
                // then installs it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111163/radio_playlist_482854_504518_111163";
                expander = expander.addTracks(this, R.array.Radio111163_track_files,
                        R.array.Radio111163_track_titles,
                        R.array.Radio111163_track_descriptions,
                        R.array.Radio111163_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111163_track_types, R.array.Radio111163_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio111163_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the icon and text colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
     * filling it. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                        }).create();
            }
            break;

            case REFRESH_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * When shareMenuShown is set, the share entry is pinned to the action bar; otherwise it is
     * removed. The refresh entry stays only while needRefreshAction is set, and a spinner request
     * made before this point is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and stops blinking before the superclass tears down. audioService is
     * dropped without unbinding, because onStop has already done that.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track placeholder,
     * followed by a shareable URI. Without a current service track it uses the activity playlist's
     * current item, and an empty result falls back to the app name. The repeat entries need a
     * playlist; the shuffle entries do not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                // The list position and playback state are saved before the expansion so that
                // refreshList can scroll back once the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled ids go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so they survive the
        // process being killed.
        savePlaybackState();
        retainedInstance = false;
    }

    private int lastRotation = -1;

    /**
     * Runs on every showDialog. For the info dialog, each section shows only when its text is
     * non-empty, and a missing title is replaced by the track_has_no_title string. For the
     * progress dialog, it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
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
                    } else {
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
                    } else {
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
                    } else {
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
                    View statusLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView statusText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (statusLine != null) {
                            statusLine.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            statusText.setText(trackInfoShoutcast);
                            statusText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (statusLine != null) {
                            statusLine.setVisibility(View.GONE);
                        }
                        if (statusText != null) {
                            statusText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the ScrollView has laid
                            // out the new description. Scrolling during prepare would be clamped
                            // to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams use StreamInfoTask through TrackMetadataCallback, unless the URI is the
            // last one that failed, in which case the info dialog opens at once with empty stats.
            // Other items use AssetInfoTask for bundled assets or RemoteInfoTask for URIs, and
            // both report through TrackInfoLoadCallback.
            case REFRESH_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;

                            StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(ShoutcastStats result) {
                                    onTrackInfoLoaded(item, result);
                                }

                                @Override
                                public void onError(String url, int errorCode) {}
                            };
                            StreamInfoTask task = new StreamInfoTask(new TrackMetadataCallback(this, item));
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            onTrackInfoLoaded(item, ShoutcastStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String url = item.uri;
                                // The asset path is the folder, a slash, and the URI. For example,
                                // folder "F" and URI "a.mp3" give "F/a.mp3". With an empty folder
                                // the URI is used alone.
                                String audioFolder = playlist != null ? playlist.folder : "Radio111163/radio_playlist_482854_504518_111163";
                                String sourceFile;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    sourceFile = audioFolder + "/" + url;
                                } else {
                                    sourceFile = url;
                                }
                                // AssetManager.openFd throws IOException when it cannot open the
                                // asset, for example when it is absent. The catch clears the
                                // lookup state and posts the dialog removal and a toast.
                                task.execute(getAssets().openFd(sourceFile));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoLoadCallback(this, item));
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up. The removal is posted so
                    // that it runs after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(REFRESH_TRACK_INFO_DIALOG_ID);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean retainedInstance;

    /**
     * Applies only to expandable playlists. Depending on the manager's status, an EXPANDED
     * playlist is expanded again and a SAVED one is reloaded if it is no more than one day old
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio111163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayInMilliseconds = 24L * 60L * 60L * 1000L;
                loadPlaylistIfFresh(oneDayInMilliseconds);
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
        // Set when the activity is retained across a configuration change. onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those that onCreate reads. The scroll offset is taken live from the dialog
     * only while it is showing; otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds with a START intent that carries player type 3, unless a bind is already done or in
     * progress. It then registers the player, ringtone and playlist-manager receivers. The closing
     * refreshPlaybackUi does nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                    "com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager says it is not loading.
        if (playlistExpandable) {
            if (!Radio111163_PlaylistManager.isLoading(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset together, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the one-second position updates. The runnable is removed only from the time view's
        // queue.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping these cached views makes the next start look them up again and reset the title
        // through refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, but the icons are still re-tinted
     * with the supplied text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The track to play once both a service and a playlist are available. -1 means none, and
     * whichever of onServiceConnected or refreshList uses it resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * After taking the service and refreshing the UI, it starts blinking when this playlist is
     * paused. It then reconciles playlists: a non-empty service playlist that matches ours
     * replaces the activity's copy and the adapter's; otherwise ours is pushed to the service.
     * Finally it handles pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Paused) {
                        // Turn on blinking time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Using the service's own instance means that index and state changes made by
                    // the service show up directly in the list.
                    if (Radio111163.this.playlist.isSamePlaylist(playlist)) {
                        Radio111163.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio111163.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit autoplay track always plays. A pending fresh-launch start plays
                // track 0 only if the service is stopped, or paused on a different playlist, so
                // playback that is already running is never interrupted.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !Radio111163.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * An argument of -1 takes the primary colour from the toolbar theme's text colour. Any other
     * value is used directly. The secondary colour defaults to the primary and comes from the
     * theme when one exists. Play, pause, stop, the title and the time text are tinted with the
     * primary colour.
     */
    private void applyThemeColors(int themeColor) {
        int tc;
        if (themeColor == -1) {
            tc = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tc != 0) {
                Context style = ThemeUtils.getThemedContext(this, tc);
                primaryColor = ThemeUtils.getTextColor(style);
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;

        tc = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tc != 0) {
            Context style = ThemeUtils.getThemedContext(this, tc);
            secondaryColor = ThemeUtils.getSecondaryColor(style, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is fetched only when the
     * cached title view is null, that is after a start or after playTrack. The time text is
     * refreshed, and while playing the one-second update chain is restarted.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            boolean hasCurrentTrack = audioService.hasCurrentTrack();
            if (hasCurrentTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String formatted;
                if (pos != -1) {
                    formatted = TimeFormatter.format(pos);
                } else {
                    formatted = "0:00";
                }
                setTimeText(formatted);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback before posting keeps exactly one update chain.
                        // Without it, every refresh would add another one-second loop.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, under "listIndex" in
     * the activity's private preferences, which refreshList reads back. With a playlist, it also
     * stores the player state name and the current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        String stateName = playerState.name();
                        editor.putString("playerState", stateName);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist counts as the same as the activity's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED maps
     * the STATE extra through valueOf, so the extra must name a PlaybackState constant. After any
     * state change the list is redrawn so that row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                    // A missing SEEK_POSITION extra counts as position 0.
                    int msec = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    String formatted = TimeFormatter.format(msec);
                    setTimeText(formatted);
                } else {
                    int msec = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    String formatted = TimeFormatter.format(msec);
                    setTimeText(formatted);
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. While the service is
                // stopped, an incoming text blanks a real title instead, which matches the Stopped
                // rule above.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The requested state counts only while the service is playing this playlist. Active shows
     * pause and hides play; inactive does the reverse. Both buttons are looked up again if their
     * fields are null.
     */
    private void updatePlayPauseButtons(boolean active2) {
        final boolean active = active2 && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the player state in the
     * background. owner must be set before execute, and the Boolean result says whether anything
     * changed. onPostExecute redraws the list only when something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111163 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] notUsed) {
            boolean changed = false;

            Playlist playlist = owner.playlist;

            if (playlist != null && owner.cacheService != null) {
                AudioService audioService = owner.audioService;
                // Whether caching is available and whether downloads are allowed are each read
                // once, at the start of the pass.
                boolean keepCached = NetworkUtils.isCacheAvailable();
                boolean autoDownloadQueued = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), which every row is compared against.
                    AudioItem currentItem = playlistMatches ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        // For a tracked item, a downloaded flag is kept only if caching is
                        // available and a non-empty file name exists under the cache path;
                        // otherwise the flag is cleared. A record in DOWNLOADED state without the
                        // flag is set back to NONE or marked downloaded by the same test.
                        if (owner.cacheService.isTracked(key)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            boolean downloaded = cacheItem.downloaded;
                            if (downloaded) {
                                boolean keepTrack = keepCached;
                                if (keepTrack) {
                                    keepTrack = owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (!keepTrack) {
                                    owner.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepTrack = keepCached;
                                if (keepTrack) {
                                    keepTrack = owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (!keepTrack) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);

                                    changed = true;
                                } else {
                                    owner.cacheService.setDownloaded(key, true);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded when downloads are allowed and the item
                            // is downloadable and not live. Otherwise any PLAYING or STREAMING
                            // record that is not the current track is set to STOPPED.
                            boolean queued = cacheState == CacheItem.CacheState.QUEUED;
                            if (autoDownloadQueued && queued) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else {
                                boolean progress = cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING;
                                if (progress && (!playlistMatches || !current)) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the current track on the service's playlist, the status follows the
                        // player: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // left as it is when stopped. This step runs even for items the cache does
                        // not track.
                        if (playlistMatches && current) {
                            boolean playing = owner.audioService.isPlaying();
                            if (playing) {
                                boolean streaming = owner.audioService.isStreaming();
                                if (streaming) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run, and no play statuses
                    // change.
                    int itemCount = owner.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (owner.cacheService.isTracked(key)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            boolean downloaded = cacheItem.downloaded;
                            if (downloaded) {
                                boolean keepTrack = keepCached;
                                if (keepTrack) {
                                    keepTrack = owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (!keepTrack) {
                                    owner.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepTrack = keepCached;
                                if (keepTrack) {
                                    keepTrack = owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (!keepTrack) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                } else {
                                    owner.cacheService.setDownloaded(key, true);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // A cancelled task never redraws, even if its pass had already changed records.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * playlist with the stored repeat mode and the current shuffle mode. NOT_LOADED starts an
     * expansion. Of the error statuses, only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Worked out before the playlist is replaced. It is true when the service has no
            // playlist or one that matches the activity's old playlist; for example, a service
            // that holds no playlist gives true.
            final boolean wasPlaying = Radio111163.this.audioService != null &&
                    (Radio111163.this.audioService.getPlaylist() == null ||
                            Radio111163.this.audioService.getPlaylist().isSamePlaylist(Radio111163.this.playlist));
            if ("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // A loaded playlist starts with the stored repeat mode and the shuffle mode from
                // getPlaylistMode. It is then applied to the service, shown, and written back
                // through savePlaylist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio111163.this.getPlaylistMode();
                Playlist loaded = Radio111163_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio111163.this.playlist = loaded;
                    Radio111163.this.playlist.repeatMode = repeatMode;
                    Radio111163.this.playlist.shuffleMode = shuffleMode;

                    Radio111163.this.applyPlaylistToService(Radio111163.this.playlist);
                    Radio111163.this.refreshList();
                    Radio111163.this.savePlaylist();

                    // The playlist is pushed again even when applyPlaylistToService declined it,
                    // so a service that had no playlist or had the old one always ends up with the
                    // new one.
                    if (wasPlaying) {
                        Radio111163.this.audioService.setPlaylist(Radio111163.this.playlist);
                        Radio111163.this.audioService.playerType = 3;
                    }

                    Radio111163.this.refreshPlaybackUi();

                    if (Radio111163.this.audioService != null) {
                        if (Radio111163.this.isPlaylistActive()) {
                            AudioService.PlaybackState playerState = Radio111163.this.audioService.getState();
                            // Restarts blinking when the reloaded playlist is paused, because a
                            // paused service sends no new state broadcast.
                            if (playerState == AudioService.PlaybackState.Paused) {
                                // Turn on blinking time
                                if (Radio111163.this.blinkTimer != null) {
                                    Radio111163.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion repeats the load steps without savePlaylist, since the expand request
                // already asked the manager to save afterwards.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = Radio111163.this.getPlaylistMode();
                Playlist loaded = Radio111163_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio111163.this.playlist = loaded;
                    Radio111163.this.playlist.repeatMode = repeatMode;
                    Radio111163.this.playlist.shuffleMode = shuffleMode;

                    Radio111163.this.applyPlaylistToService(Radio111163.this.playlist);
                    Radio111163.this.refreshList();

                    if (wasPlaying) {
                        Radio111163.this.audioService.setPlaylist(Radio111163.this.playlist);
                        Radio111163.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshAction();
            } else if ("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf
                    // rejects any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object. It then saves the mode as "PLAYLIST_MODE", which getPlaylistMode reads first,
     * and shows the toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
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
     * The service is updated through its own setRepeatMode call. The mode is saved as
     * "REPEAT_MODE", and the playlist manager receiver applies it to each playlist it loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
     * A named preferences file, separate from the activity-private file that getPreferences(0)
     * returns and that holds "listIndex".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins. Without one, the activity playlist's mode is used, then the service's,
     * then SEQUENTIAL. A stored name must match a ShuffleMode constant, since valueOf rejects any
     * other value.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Seeds the manager with an empty playlist that carries the folder, modes and the class-name
     * id, and passes the resource array ids the manager expands from. It asks for a save
     * afterwards and shows the spinner. The result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio111163_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111163/radio_playlist_482854_504518_111163";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111163_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111163_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111163_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111163_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111163_track_types);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
                "Radio111163_playlist.json");
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void showRefreshAction() {
        // When the menu is not built yet, the request is only remembered for onCreateOptionsMenu.
        // Otherwise the action view is expanded at once.
        refreshSpinnerPending = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * The first call creates the adapter, with this activity as both click and context-menu
     * listener; later calls only swap the playlist. The list then scrolls to the saved
     * "listIndex". Autoplay runs only when a service is bound, so until then the flags wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter listAdapter;
        if (recyclerView.getAdapter() == null) {
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111163);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Restore displayed list to previous scroll position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit autoplay track plays only if the service is stopped, or paused on
            // another playlist, but it is consumed in every case.
            if (autoPlayTrack >= 0) {
                final boolean wasPlaying = playlist.isSamePlaylist(Radio111163.this.audioService.getPlaylist());
                if (Radio111163.this.audioService.isStopped() ||
                        (Radio111163.this.audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending fresh-launch start, the method returns before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                final boolean wasPlaying = playlist.isSamePlaylist(Radio111163.this.audioService.getPlaylist());
                if (Radio111163.this.audioService.isStopped() ||
                        (Radio111163.this.audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.Radio111163.PlaylistManager.action.SAVE",
                null, this, Radio111163_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
                "Radio111163_playlist.json");
        // The manager saves the playlist it holds, so the current one is handed over just before
        // the SAVE intent.
        Radio111163_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

/**
 * Finishes a lookup on the UI thread using the item's own data only. It removes the progress
 * dialog, clears the lookup state, discards the old info dialog so it is rebuilt, fills the fields
 * with the item's title and description, resets the scroll and shows the dialog.
 */
static final class ShowTrackInfoTask implements Runnable {
	final Radio111163 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		radio.unloadAdsAsync();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		// Must be set before showDialog, or onPrepareDialog leaves the rebuilt dialog empty.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

/**
 * Used by both asset and remote lookups. The title always comes from the item, while artist, album
 * and year come from the lookup, or are empty when it returns null. The dialog calls run directly
 * rather than through the handler.
 */
static final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio111163 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		// The old info dialog is discarded after the fields are set and before showDialog, so
		// showDialog builds a new view and fills it from these fields.
		radio.unloadAdsAsync();
		radio.showDialog(2);
	}
}

/**
 * Callback for live-stream lookups. Success goes to onTrackInfoLoaded, which posts the dialog
 * switch.
 */
static final class TrackMetadataCallback implements StreamInfoTask.Listener {
	final Radio111163 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Success callback.
	@Override
	public final void onResult(ShoutcastStats result) {
		radio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String bad, int errCode) {
		// -3 falls through to -1, so both codes record the failing URI, and isNewTrackInfo then
		// skips that URI next time. Every other code is ignored.
		switch (errCode) {
		case -3:
		case -1:
			radio.lastBadHtml = bad;
		}
	}
}
}
