/*
 * Runs one radio screen: a list of tracks or streams built from resource arrays, playback
 * controls, and per-track context actions, all driving a bound audio service. On create it either
 * builds the playlist directly from the arrays or asks a playlist manager service to load or
 * expand it; the manager's broadcasts then install the playlist, sync it with the audio service
 * and refresh the list adapter. Playback commands go to the audio service as intents, and its
 * broadcasts update the title, time text, seek bar and play/pause buttons, but only while that
 * service holds this screen's playlist. Track info, sound setting with its permission steps,
 * sharing and download actions hang off the context menu, and dialog, refresh and track-info state
 * survive recreation through the saved-state bundle.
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

public class Radio111169 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.ItemClickListener,
                                                                   PlaylistAdapter.ContextMenuListener
{
    /////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////

    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS = "StatusText";
    private static final String INTENT_AUDIO_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
    /**
     * Request codes for the storage-permission request, and also the code for which sound to set:
     * onRequestPermissionsResult and the granted branch of requestRingtoneAction map 1 to
     * ringtone, 2 to notification sound and 3 to alarm sound. The same value sits in
     * pendingPermissionRequest while an answer is awaited.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_1 = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_2 = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_4 = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound action once the app may write settings.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog; the nested listener classes pass the
     * same numbers as literals to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context-menu group ids. Each menu entry's item id holds the playlist position, so
     * onContextItemSelected branches on the group and uses the item id as the track index.
     */
    private static final int MENU_ID_RINGTONE = Menu.FIRST;
    private static final int MENU_ID_NOTIFICATION = Menu.FIRST + 1;
    private static final int MENU_ID_ALARM = Menu.FIRST + 2;
    private static final int MENU_ID_SHARE = Menu.FIRST + 3;
    private static final int MENU_ID_TRACK_INFO = Menu.FIRST + 5;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
    private static final int MENU_ID_DOWNLOAD = Menu.FIRST + 11;
    private static final int MENU_ID_ADD_TO_CACHE = Menu.FIRST + 12;
    private static final int MENU_ID_RESTART = Menu.FIRST + 13;
    private static final int MENU_ID_PLAY = Menu.FIRST + 14;
    private static final int MENU_ID_PAUSE = Menu.FIRST + 15;
    private static final int MENU_ID_STOP = Menu.FIRST + 16;
    private static final int MENU_ID_RESET_POSITION = Menu.FIRST + 17;
    private static final int MENU_ID_DELETE_DOWNLOAD = Menu.FIRST + 18;

    /**
     * Keys in the activity's private preferences written by savePlaybackState; of these, only the
     * list index is read back, in refreshAdapter.
     */
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";

    private static boolean enabled = true;
    /**
     * Shared helper whose isReachable result is returned by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    ////////////////////
    //  Utility
    ////////////////////

    private String describeItem(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the non-empty parts, then appends the URL when
        // it is public. Example: title "Song", empty album, artist "Band", year "1999" gives "Song
        // (Band, 1999)". With no title the URL is used alone, and a null item or one with
        // neither title nor URL gives "", so callers fall back to the app name.
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean anyMetadata = false;

                if ((album != null) && (album.length() > 0))
                {
                    anyMetadata = true;
                }
                if ((artist != null) && (artist.length() > 0))
                {
                    anyMetadata = true;
                }
                if ((year != null) && (year.length() > 0))
                {
                    anyMetadata = true;
                }

                if (anyMetadata)
                {
                    title += " (";

                    // With an album present, artist and year follow it; without one, artist leads
                    // and year follows, so no leading comma can appear. Example: album "Live", no
                    // artist, year "2001" gives "Song (Live, 2001)".
                    if ((album != null) && (album.length() > 0))
                    {
                        title += album;

                        if ((artist != null) && (artist.length() > 0))
                        {
                            title += ", " + artist;
                        }

                        if ((year != null) && (year.length() > 0))
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if ((artist != null) && (artist.length() > 0))
                        {
                            title += artist;

                            if ((year != null) && (year.length() > 0))
                            {
                                title += ", " + year;
                            }
                        }
                        else if ((year != null) && (year.length() > 0))
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // The URL is appended only when hasShareableUri is true; a title-less item reaches
                // the branch below, which uses its raw uri without that check.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                description = item.uri;
            }
        }

        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    private boolean hasGsmTelephony()
    {
        // Starts as true, so a missing telephony manager counts as having telephony; both the
        // ringtone menu entry and setRingtone's ringtone check rely on this result.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            // Any phone type other than "none" means telephony exists.
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 writing system settings needs no runtime grant, so the method reports
        // true there; from 6.0 on it asks Settings.System.canWrite.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestRingtoneAction(int ringtoneType, int trackIndex)
    {
        // The action and track are stored first because the answer arrives later, in
        // onRequestPermissionsResult or the dialog callbacks, which read these fields instead of
        // the arguments. Both return to -1 once the action runs or is declined.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the user has declined before, an explanation dialog comes first; only its
                // positive button sends the request, using the stored action as request code,
                // while the other button or a cancel clears the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 // Request permission if the "Yes" button is clicked.
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     int requestCode = pendingPermissionRequest;

                                                     ActivityCompat.requestPermissions(Radio111169.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       requestCode);
                                                     break;

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingPermissionRequest = -1;
                                                     pendingPermissionTrack = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingPermissionRequest = -1;
                                             pendingPermissionTrack = -1;
                                         }
                                     });
            }
            else
            {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        }
        else
        {
            // The permission is already held, so the sound is set at once; the request code picks
            // the RingtoneManager type.
            switch (ringtoneType)
            {
                case PERMISSIONS_REQUEST_WRITE_SETTINGS_1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_SETTINGS_2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_SETTINGS_4:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // Unknown request code
                default:
                    break;
            }

            // Clear the queue.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int action, int trackIndex)
    {
        // The pending pair outlives the trip to the system settings screen; onActivityResult reads
        // it to continue with requestRingtoneAction.
        pendingPermissionRequest = action;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         // Request permission if the "Yes" button is clicked.
                                         case DialogInterface.BUTTON_POSITIVE:
                                             // Opens the system page where the user lets this
                                             // app's package modify system settings; the result
                                             // comes back through onActivityResult with
                                             // WRITE_SETTINGS_REQUEST.
                                             Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));

                                             Radio111169.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                             break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingPermissionRequest = -1;
                                             pendingPermissionTrack = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     pendingPermissionRequest = -1;
                                     pendingPermissionTrack = -1;
                                 }
                             });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument; a
        // back press or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        // Maps a RingtoneManager type to its label for toasts; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private static String getAnalyticsEvent()
    {
        // Lower-cases the fixed prefix and appends "_event", giving "radio_event".
        return (("radio").toLowerCase() + "_" + "event");
    }

    private static boolean isRemotePlayback()
    {
        // Always false, so every setAutoStart call that uses it turns auto-start off on the audio
        // service.
        return false;
    }

    /////////////////////////////////////////////////
    // Member variables
    /////////////////////////////////////////////////

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts it then, and it travels across recreation in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;

    // Audio
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The screen's current playlist. It can be replaced by the service's instance on bind or by a
     * playlist the manager loaded or expanded, and most actions treat null as having no playlist.
     */
    private Playlist playlist;
    private CacheBinding lastDialogAction;
    private SeekBar seekBar;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask loadTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; it is null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. The lookup callbacks fill them before showDialog,
     * onPrepareDialog reads them, and they go through the state bundle so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. onPrepareDialog for the progress dialog reads it to
     * start the lookup, and it is saved in the state bundle so a recreation during the lookup
     * starts it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Value last reported by StreamInfoListener.onError; isNewTrackInfo compares stream URIs with
     * it so the same failing stream is not queried again. The volatile modifier makes a write from
     * another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track arrays. When true the playlist comes from the
     * manager service, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // Playback state
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it takes precedence
     * over autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack = -1;

    // List
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Pending permission requests
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True while the track-info dialog should display; both ways of closing the dialog clear it,
     * and it is saved in the state bundle.
     */
    boolean showingTrackInfo;

    // Type of transport
    private PlaybackMode sourceType = PlaybackMode.STREAM;

    // Saved state
    private String statusText;

    // Views
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toast
    private Toast toast = null;

    // Colors
    int accentColor = -1;
    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // True if the track info for this URL hasn't already failed to load.
    private boolean isNewTrackInfo(String trackUrl)
    {
        return ((trackUrl != null) && (!trackUrl.equals(lastBadHtml)));
    }

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the cache service, read through get(); the
            // download, progress and delete actions use it directly instead of sending intents
            // when it is set.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111169_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            lastDialogAction = null;
        }
    };

    // Audio service
    private AudioService audioService;
    /**
     * audioBound is set by the connection callback; audioBinding marks a bind in flight so onStart
     * and playTrack do not bind twice, and onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    // Menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Phase of the paused-time blink: the next tick shows the time text when true and hides it
     * when false.
     */
    private boolean timeVisible = false;

    /**
     * Main-thread handler created with the activity; lookup results are posted through it so
     * dialogs are shown and removed on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            updatePlaybackUi();

            if ((audioService != null) && (isPlayerActiveForPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startProgressBlink();
            }

            // If the service already holds a playlist with the same identity, the screen adopts
            // that instance so list rows reflect the service's index and state; otherwise the
            // service receives the local one. Auto-play is resolved here because refreshAdapter
            // skips it while audioService is still null.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // The service playlist has the same ID as the local one; use the service one so we get its playback state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(isRemotePlayback());

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service doesn't have a playlist yet, set it to the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isRemotePlayback());
                }

                // An explicit track from the launch intent plays unconditionally here; the plain
                // auto-start plays track 0 only when the service is stopped or paused on a
                // different playlist, so running playback is not interrupted.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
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
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private LocalBroadcastManager broadcastManager;

    ////////////////////
    //  Handler
    ////////////////////

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blinker tick, active while playback is paused: each call flips the time text's
            // visibility. It starts when a paused state is seen, and stopProgressBlink ends it.
            if (timeCurrentView != null)
            {
                // Toggle visibility of the time text
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polling loop that refreshes seek bar and time text from the service once a second. It
     * reposts itself only while the service reports playing, so a pause or stop ends it after one
     * more tick; a position of -1 shows as 0:00.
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
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // With a seek bar present the loop reposts on it and returns, so the code
                        // below handles only layouts without one.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /////////////////////////////////////////////////
    // Helpers
    /////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.action.LOAD", null,
                                   this, Radio111169_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111169_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStats info)
    {
        // Called from a lookup callback: the lookup is marked finished at once, then the dialog
        // work is posted to the UI thread, where the progress dialog is removed, the stream
        // statistics fill the track-info fields and the info dialog opens at the top.
        currentTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Unlike showTrackInfo, this does not post; it works on the calling thread. Metadata, when
     * present, supplies title, album, artist and year; with null metadata the item's title is used
     * and the other fields are blanked, which the asset-open failure path relies on.
     */
    private void showTrackMetadata(AudioItem item, TrackInfo metadata)
    {
        currentTask = null;
        pendingTrackItem = null;

        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

        if (metadata != null)
        {
            trackInfoTitle = metadata.title;
            trackInfoAlbum = metadata.album;
            trackInfoArtist = metadata.artist;
            trackInfoYear = metadata.year;
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
        }
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;

        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The track-info callbacks' steps: the lookup is over, the dialog opens at the top, a dialog left from an earlier track is dropped. */
    void clearTrackInfo() { currentTask = null; pendingTrackItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

    /**
     * Only the shared instance from empty() counts as no data, since the check compares
     * references. With data, the song title follows the item title after a blank line ("Station"
     * and "Song" give "Station", an empty line, "Song"), and the statistics list status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always blanked here.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastStats info)
    {
        String shoutcast;

        if ((info != null) && (info != ShoutcastStats.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                             ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                             : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                                      Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                                      Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                                      Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be separate objects,
     * and stores its enum name under PLAYLIST_MODE for getPlaylistMode; commit writes
     * synchronously. A null or empty message shows no toast, which the options-menu items use.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat, except the service takes the mode through setRepeatMode; the name
     * stored under REPEAT_MODE is what getRepeatMode hands to each newly loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause replaces play only while the service plays this screen's playlist; playback of
        // another playlist still shows the play button here.
        boolean showPause = playing && isPlayerActiveForPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFileExists(String fileName)
    {
        // False without a cache service or a file name; otherwise the name is resolved through
        // getCachePath and the file is checked on disk. CacheSyncTask calls this from its
        // background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
               && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping its place. If the service's
     * playlist is not equal to the local one, a different playlist identity ends the method and
     * the service keeps its own; with the same identity the service's current track is looked up
     * in the new list and selected. The service's playback state is copied in before setPlaylist.
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.equals((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the track the service is currently on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used only if its item matches what the
                    // service is playing; otherwise the new list is searched, first by item and
                    // then by URI. Example: service on item X, new list holds X at 5, so 5 becomes
                    // current; if neither search finds X the index stays -1 and nothing is
                    // selected.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony; each failure shows a long toast. On success SetRingtoneService receives the item,
     * playlist folder and type, and replies by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasGsmTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the saved state and the Stopped
        // handling still see the latest title.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects the index locally, then starts it only if the adapter has an item there and a
     * service reference exists. The service gets this playlist and a play intent carrying the
     * index; when not yet bound, the same intent is used to bind and the connection callback
     * refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text, since it writes the title only while this reference is
            // null.
            trackTitleView = null;

            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Gives the playlist manager an empty playlist shell carrying folder, identity, current
     * shuffle mode and repeat off, then asks it to fill it from the four track arrays and save the
     * result to the JSON file. Completion arrives as PLAYLIST_EXPANDED, which installs the list
     * and stops the spinner; an ERROR_EXPANDING status also stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio111169_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111169/radio_playlist_482854_504518_111169";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name becomes the playlist ID, the same ID onCreate gives a directly built
        // list.
        expander.id = getClass().getName();
        Radio111169_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio111169_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio111169_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio111169_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio111169_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111169_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    private SharedPreferences getAudioPreferences()
    {
        // Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat settings, while
        // scroll and track state go to the activity's own getPreferences file.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);
    }

    /**
     * The stored enum name, or OFF when nothing was saved; the name must match a RepeatMode
     * constant for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Fallback order: stored preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is, as with an empty list), plus the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_STATE_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service's playlist has this
     * playlist's identity. Broadcast handling, the pause button and prev/next routing all depend
     * on it.
     */
    private boolean isPlayerActiveForPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopProgressBlink()
    {
        // The text is forced visible because the blinker may stop during its hidden phase.
        if ((progressBlinker != null) && (timeCurrentView != null))
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressBlink()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes controls from the service only while it holds this playlist; otherwise they are
     * left as they are.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayerActiveForPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // This starts the one-second polling loop, which re-posts itself only while
                // playing. A loop already running is removed first.
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * setCurrentPlaylist runs before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.action.SAVE", null,
                                   this, Radio111169_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111169_playlist.json");
        Radio111169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows progress, through MenuItemCompat so it works
     * with the support library's menus.
     */
    private void showRefreshIcon()
    {
        boolean spinLater;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        }
        else
        {
            // The menu isn't ready yet; start the progress once it is.
            spinLater = true;
        }

        refreshSpinning = spinLater;
    }

    private void hideRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first call, with this activity as click and context-menu listener, or
     * gives the existing one the new playlist; then scrolls to the saved row and resolves pending
     * auto-play. Example: AutoPlayTrack 3 with the service stopped plays track 3 and resets the
     * request to -1; with the service already playing this list nothing starts, but the request is
     * still consumed. Without a service, onServiceConnected handles it.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111169));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last-viewed position.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // If a track auto-play was requested (from a notification, for instance), start the track.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Shows heading, divider and text together for a non-empty value and hides all three
     * otherwise; trackInfoView must be set. Returns true only when the value went into an existing
     * text view, which onPrepareDialog uses to decide on restoring the scroll.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);

        if ((value != null) && (value.length() > 0))
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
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
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * -1 means no palette text color: the color then comes from the toolbar theme, or keeps its
     * current value when no theme is set. The result tints the play, pause and stop icons with
     * SRC_IN and colors the title and time text, using fresh findViewById calls rather than the
     * cached fields.
     */
    private void applyToolbarColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int currentToolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (currentToolbarStyle != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentToolbarStyle));
            }
        }
        else
        {
            textColor = swatchTextColor;
        }

        tintColor = textColor;
        int currentToolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (currentToolbarStyle != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentToolbarStyle), textColor);
        }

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

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /////////////////////////////////////////////////
    // Overrides
    /////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; a row click becomes playTrack for that row.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position goes into each entry's item id so onContextItemSelected can find the track;
     * track info is offered only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasGsmTelephony())
            {
                menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111169_activity_title);
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111169_activity_title);

        // Bind playback controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub; setInflatedId(-1) leaves the inflated
        // layout's own id in place.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            View stub = viewStub.inflate();

            if (stub == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before refreshAdapter or
        // savePlaybackState run; refreshAdapter may be called a little further down.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Initialize dialog variables.
        boolean gettingTrackInfo;
        // Restores the dialog and refresh state written by onSaveInstanceState. gettingTrackInfo
        // starts from the showing flag and becomes true when a pending lookup item was saved; it
        // only affects the load age chosen below.
        if (savedState != null)
        {
            gettingTrackInfo = savedState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedState.getString(SAVED_STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(SAVED_STATE_STATUS);
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            refreshSpinning = savedState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Start playback on the track specified by the intent, if any.
            autoPlayTrack = (savedState == null) ? intent.getIntExtra(INTENT_AUDIO_AUTOPLAY_TRACK, -1) : -1;

            fromNotification = intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        else
        {
            fromNotification = false;
        }

        // If we're not restoring state and we're not starting from a notification, play the first track.
        autoPlayOnStart = (savedState == null) && (!fromNotification);

        // When no load or expansion is running, the arrays decide the path: an expandable list is
        // loaded through the manager and installed later by its broadcast, while a plain list is
        // built here from the four arrays and shown at once. If one is already running, a fresh
        // start only recomputes the flags, and an expansion shows the spinner.
        if (!Radio111169_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio111169_track_types,
                                                       R.array.Radio111169_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Reload regardless of age while track info is shown; otherwise accept a playlist up to one day old.
                long timeLimit = ((!showingTrackInfo) && (!gettingTrackInfo)) ? 86400000L : 0L;
                loadPlaylist(timeLimit);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111169/radio_playlist_482854_504518_111169";
                expander = expander.addTracks(this,
                                              R.array.Radio111169_track_files,
                                              R.array.Radio111169_track_titles,
                                              R.array.Radio111169_track_descriptions,
                                              R.array.Radio111169_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // The playlist manager may already be loading or expanding the playlist.
            if (savedState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Radio111169_track_types,
                                                                           R.array.Radio111169_track_files);
            }

            if (Radio111169_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's text color until onToolbarSwatchReady supplies one from the
        // palette.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the grant now holds, the stored action re-enters
        // requestRingtoneAction, which still has to pass the storage-permission check; otherwise
        // the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    requestRingtoneAction(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist and sends the current index, or 0 without a
        // playlist; pause and stop only forward intents to the service.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist, previous and next are forwarded to it; otherwise
            // only the local selection moves and the list redraws, without starting playback.
            if (isPlayerActiveForPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayerActiveForPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode that
            // getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the position set in onCreateItemContextMenu; -1 marks an entry not
        // made there, so it goes to the base class.
        int itemId = menuItem.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info only records the item and opens the progress dialog; onPrepareDialog then
        // starts the lookup for pendingTrackItem.
        if (groupId == MENU_ID_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case MENU_ID_RINGTONE:
                // Each sound action first checks the write-settings grant: with it, the
                // storage-permission step follows; without it, the user is sent to the settings
                // screen and onActivityResult resumes.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(PERMISSIONS_REQUEST_WRITE_SETTINGS_1, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_1, itemId);
                    return true;
                }
                break;

            case MENU_ID_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(PERMISSIONS_REQUEST_WRITE_SETTINGS_2, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_2, itemId);
                    return true;
                }
                break;

            case MENU_ID_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(PERMISSIONS_REQUEST_WRITE_SETTINGS_4, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_4, itemId);
                    return true;
                }
                break;

            case MENU_ID_SHARE:
                // Shares describeItem's text for the chosen track, falling back to listening_to
                // with the app name when that text is empty; a missing playlist or item shows an
                // error toast, and the event still counts as handled.
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String description = describeItem(selected);
                            String text = (description.length() == 0)
                                          ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                          : description;

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Builds the request to play after downloading: a PendingIntent for the audio
            // service's PLAY action with track index, playlist ID, manager action prefix and
            // title, plus a nested PendingIntent that reloads the playlist file, each with its own
            // RequestCodes.next() code. The download goes through the bound cache service when
            // set, otherwise through a DOWNLOAD intent carrying the same PendingIntent.
            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio111169_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio111169_PlaylistManager.createLoadIntent(this, "Radio111169_playlist.json");
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Plain download uses the same route choice without autoplay; live streams and
            // non-downloadable items fall through to the shared handled result.
            case MENU_ID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case MENU_ID_ADD_TO_CACHE:
                // Adding to the cache needs the bound cache service; there is no intent route
                // here.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.downloadFile(selected.uri);
                        return true;
                    }
                }
                break;

            // Restart and play both call playTrack with the row's index.
            case MENU_ID_RESTART:
            case MENU_ID_PLAY:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case MENU_ID_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; other rows fall through and are still reported handled.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case MENU_ID_STOP:
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case MENU_ID_RESET_POSITION:
                // When the row is the service's current track, playback stops before its cached
                // progress is set to 0; for other rows only the progress changes, and only with a
                // cache service. The list redraws so the row shows the reset.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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

            case MENU_ID_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                                         null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Cases that break out of the switch land here and report the event as handled.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; both OK and cancel clear showingTrackInfo so the dialog is not
            // restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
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

            // Indeterminate progress for the lookup; cancelling it stops the running task and
            // forgets the pending item, but only when a task exists.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Refills the dialog each time it is shown; a missing title shows track_has_no_title
            // and each empty section is hidden.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                // The scroll restore is posted so it runs after this pass, once the new text is
                // set, and only when the description section is shown.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
                {
                    // Restore the scroll position of the info dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // Starts the lookup for pendingTrackItem: a live stream goes to the stream statistics
            // task unless its URI matches lastBadHtml, in which case the dialog opens at once with
            // empty statistics; an asset reads tags from the packaged file; other tracks use the
            // remote task. Each started task is kept in currentTask for cancellation.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingTrackItem = item;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastStats info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {}
                        };
                        // StreamInfoListener carries the result to showTrackInfo and keeps the
                        // first argument of an error report in lastBadHtml.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoListener(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                pendingTrackItem = item;

                // TrackInfoLoadListener fills the dialog with the item's title plus any artist,
                // album and year found, then shows it.
                TrackInfoCallback listener = new TrackInfoLoadListener(this, item);
                TrackInfoCallback metadataListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo metadata)
                    {
                        showTrackMetadata(item, metadata);
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;

                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : "Radio111169/radio_playlist_482854_504518_111169";
                        // The asset path is the playlist folder plus the track uri, or the bare
                        // uri when the folder is empty. Example: folder "F" and uri "a.mp3" give
                        // "F/a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened the dialog still appears, posted to the UI
                        // thread, with only the item's title and description.
                        e.printStackTrace();

                        currentTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackMetadata(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed in a posted step, after this
            // callback returns.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * The menu is rebuilt from XML each time, with share pinned to the action bar and given its
     * icon while visible. The refresh item is kept and remembered only when refreshNeeded is set,
     * and a spinner requested before the menu existed starts here.
     */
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

                MenuItem item = menu.findItem(R.id.share);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshIcon();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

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
        boolean result = true;

        switch (item.getItemId())
        {
            // The scroll row and track are saved first, then the playlist is expanded again from
            // the arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String description = "";

                // Prefers what the service is playing: its now-playing text unless it is the
                // no_track placeholder, plus the item's URI when shareable. Without a current
                // service track the playlist's current item is described instead, and an empty
                // result falls back to the app name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && (audioItem.hasShareableUri()))
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }

                        description += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeItem(audioItem);
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, AppInfo.getAppName(Radio111169.this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the item goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Radio111169.this,
                                            audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Maps the request code back to a sound type and, when the first result is a grant, sets it
     * for the stored track. The pending pair is cleared afterwards in every case, including codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS_1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_SETTINGS_2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_SETTINGS_4:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the background an expandable playlist follows the manager's last status: an
     * expanded list is expanded again, a saved one is reloaded if stale, and other statuses keep
     * the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio111169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Reload if the saved playlist is older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured from the live
     * view only while it shows; the text fields, refresh flags, expandable flag and title are
     * written every time, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
        {
            state.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        state.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        state.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(SAVED_STATE_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no palette color; the controls bar background then keeps its color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout content = (LinearLayout)findViewById(R.id.music_controls);
            if (content != null)
            {
                content.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saving here gives refreshAdapter the row to scroll back to when the screen returns.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        sourceType = PodcastPreferences.getPlaybackMode(this);

        // audioBinding guards against a second bind while the first is still pending. Both flags
        // are reset in onStop, bound or still pending.
        if (!audioBound && !audioBinding)
        {
            // Bind to local service
            audioBinding = true;

            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so start/stop cycles never register one twice. All three use the local
        // broadcast manager, so only in-process broadcasts arrive.
        if (audioServiceReceiver == null)
        {
            // Set up a filter to receive broadcast intents.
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

        if (setRingtoneReceiver == null)
        {
            // Set up a filter to receive broadcast intents.
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Set up a filter to receive broadcast intents.
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date for a service that stayed bound across the stop; while
        // audioService is still null, as on the first start, nothing changes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on every stop unless a load or expansion is running.
        if (playlistExpandable && (!Radio111169_PlaylistManager.isLoadingOrExpanding(this)))
        {
            savePlaylist();
        }

        // The cache task is cancelled and the service unbound to pair with onStart; both bind
        // flags are cleared so the next start binds again.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The polling loop stops here; updatePlaybackUi starts it again on the next start.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // collapsed since the receiver that would stop it is now gone.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup, forgets the pending item and stops the blinker before the
        // base class tears down.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /////////////////////////////////////////////////
    // Receivers
    /////////////////////////////////////////////////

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // replaceService is computed before playlist is reassigned, so it tests the
                // service's playlist against the previous local one: true when the service has
                // none or holds this screen's list. The modes are read first too, since
                // getPlaylistMode falls back to the current playlist's mode when no preference is
                // stored.
                boolean replaceService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio111169_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Every loaded playlist gets the stored repeat mode and the current shuffle
                    // mode, whatever was saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    // The adapter then shows the new list and it is saved again with the applied
                    // modes; the time blink resumes if the service is paused on it.
                    refreshAdapter();
                    savePlaylist();

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayerActiveForPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio111169_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    // Expansion already asked the manager to save, so no save follows here; the
                    // spinner stops once the broadcast is handled.
                    refreshAdapter();

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIcon();
            }
            else if ("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.washingtonusa.Radio111169.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only an expansion error
                // changes the screen, by stopping the spinner.
                String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of another playlist leaves these controls alone.
            if (!isPlayerActiveForPlaylist())
            {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows pause and clears progress; Playing restarts the polling loop
                // through updatePlaybackUi; Stopped resets progress and blanks the title unless it
                // already shows no_track; Paused starts the time blink. Any state then redraws the
                // list so rows reflect it.
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update sets the time text, and the seek bar too when one exists; a
                // missing extra counts as 0.
                if (seekBar != null)
                {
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
            else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Example: service Stopped, title showing
                // "Song", new text "Song": the title is blanked instead, so a stopped screen keeps
                // no track title.
                String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and, through setTitleText, the saved status.
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTitleText(message);
                }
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

    /////////////////////////////////////////////////
    // Cache state synchronization
    /////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass that reconciles the cache service's records for each playlist track with
         * the files on disk and the player's state, then redraws the list if anything changed.
         * This field must be set before execute, since doInBackground reaches the playlist and
         * both services through it; the loops stop early once the task is cancelled.
         */
        Radio111169 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            if ((list != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the audio service present the pass also marks the current track's playback
                // status; otherwise only download flags are reconciled.
                if (activity.audioService != null)
                {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist the service does not hold, the empty item is compared
                    // instead, so no track matches as current.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Reconcile the downloaded state with the files actually present.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued tracks start downloading only when downloads are allowed
                                // and the item is downloadable and not live; a track marked
                                // playing or streaming that is no longer current becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!activePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the player runs
                            // and PAUSED while paused; in any other player state it is skipped and
                            // keeps its record.
                            if (activePlaylist && isCurrent)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Same download reconciliation as above; a record whose file is
                                // still present, or that is neither flagged nor DOWNLOADED, is
                                // skipped without marking a change.
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list redraws only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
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
 * Runnable that swaps the progress dialog (id 3) for a fresh track-info dialog (id 2) showing only
 * the item's title and description. prepareTrackInfoDialog removes the old info dialog so
 * onCreateDialog inflates a new view when showDialog runs.
 */
static final class ShowTrackInfoTask
  implements Runnable
{
  final Radio111169 owner;
  final AudioItem item;

  ShowTrackInfoTask(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

/**
 * Stream-statistics callback for one item; results go to showTrackInfo, which posts the dialog
 * work to the UI thread.
 */
static final class StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Radio111169 owner;
  final AudioItem item;

  StreamInfoListener(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only these two error codes carry a response worth keeping
    if (code != -3 && code != -1)
      return;
    // isNewTrackInfo matches the stored value against stream URIs, so a later request for that
    // stream opens the dialog at once with empty statistics.
    this.owner.lastBadHtml = html;
  }
}

/**
 * Tag-lookup callback used by both the asset and the remote task. It always titles the dialog with
 * the item's own title, unlike showTrackMetadata, and takes only artist, album and year from the
 * result, blanking them when it is null.
 */
static final class TrackInfoLoadListener
  implements TrackInfoCallback
{
  final Radio111169 owner;
  final AudioItem item;

  TrackInfoLoadListener(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removes the progress dialog (id 3) and ends the lookup; the earlier info dialog is removed
    // right before showing id 2, so its view is inflated afresh.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
}
