/*
 * Runs one radio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through start intents, keeping the transport buttons, title and
 * elapsed time in step with the service's local broadcasts. onCreate either builds the playlist at
 * once from resource arrays or asks Radio111155_PlaylistManager to load it;
 * PlaylistManagerReceiver then installs the result, syncs it with the service and refreshes the
 * list. onStart binds the service and registers three local receivers, and onStop undoes each of
 * those steps, so the two must stay paired. Context-menu actions cover track-info dialogs filled
 * by background tasks and posted back through a Handler, sharing, cache downloads, and setting a
 * track as a system sound behind a permission chain that parks its request in pendingRequestCode
 * and pendingTrackIndex.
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
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back, so taps on buttons and rows all end up in this
 * activity's methods.
 */
public class Radio111155 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**********
     ** SHARED *
     **********/

    private static boolean enabled = true;
    /**
     * Static and shared by every instance of this screen; isParentReachable asks it whether a
     * parent activity can be reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys. getAudioPreferences
     * opens it in private mode, so shuffle and repeat choices outlive the activity and are
     * reapplied to each playlist the manager delivers.
     */
    static final String MY_PREFS_NAME = "com.fenvanix.washingtonusa.AudioActivity";

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog once and onPrepareDialog
     * refills it before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as the group id of context-menu items, while the item id carries the row position;
     * onContextItemSelected switches on the group and reads the position back from getItemId.
     */
    private static final int MENU_COPY_TO_RINGTONE = 1;
    private static final int MENU_COPY_TO_NOTIFICATION = 2;
    private static final int MENU_COPY_TO_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_FROM_HERE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Doubles as the runtime-permission request code, so onRequestPermissionsResult can map the
     * code back to a RingtoneManager type. The values overlap the MENU_COPY_* groups, but the two
     * sets are never compared with each other.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Request code used when returning from the system "modify settings" screen.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name sent with every load, expand and save request to the playlist manager, and to
     * createLoadIntent, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio111155_playlist.json";

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected and onStop leave it in place, so code here checks it for null,
     * directly or through isPlayingThisPlaylist, before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Reflects the cache-service connection; cacheService itself stays null unless cacheConnection
     * is bound, and every cache action has an intent-based path for that case.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo* fields are filled just before showDialog(DIALOG_TRACK_INFO) and read by
     * onPrepareDialog; onSaveInstanceState stores them so a recreated activity can show the same
     * dialog content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog starts the fetch from it, and it is saved as a parcelable
     * so a recreated activity restarts the fetch. Each completion, failure or cancel path resets
     * it to null.
     */
    AudioItem pendingItem;
    /**
     * Current background info task; the progress dialog's cancel listener and onDestroy cancel it,
     * and each result path clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose stats request failed with an error other than
     * StreamInfoTask.ERROR_HTTP. isNewUrl compares against it so that URL skips the fetch and
     * opens the dialog without stats. It is carried across recreation under the "LastBad7Html"
     * key.
     */
    volatile String badHtml;
    /**
     * True when the playlist comes from Radio111155_PlaylistManager rather than straight from the
     * resource arrays; onRestart and onStop only reload or save through the manager when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshList that finds both a playlist and a service consumes it to
     * start track 0, then clears it so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu; null until the menu exists or when the
     * refresh action is removed.
     */
    private MenuItem mRefreshActionItem;
    /**
     * Remembers a refresh-animation request made before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved in the instance state.
     */
    private boolean startRefreshWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
     * expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * listeners and saved so onCreate can request a fresh load when it is restored.
     */
    boolean showingTrackInfo;
    /**
     * Activity-side playlist. When the service already holds the same list, onServiceConnected
     * swaps in the service's instance so both sides share one current index and state.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with the app accent colour, and it is passed
     * to AppInfo.getAppName when building fallback share text.
     */
    int defaultColor = -1;
    /**
     * Request held across asynchronous permission dialogs and the system settings screen; -1 in
     * either field means nothing is pending. Every cancel, deny and completion path puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode sourceType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both start from a fixed default value and are overwritten by applyThemeColor, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the swatch text colour.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and stays set until onStop, so
     * onStart does not issue a second bind while the first connection is still pending; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification and alarm items in the context menu and in
     * onContextItemSelected; only canShare starts out true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the thread that
     * built the activity; info-task callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it overrides
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; the later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The UI is refreshed first so the title, time and buttons reflect whatever the
            // service is already doing before the playlists are reconciled.
            serviceBound = true;
            hasTimeDisplay();
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Reconciles the two playlists. If the service holds a non-empty list that
            // isSamePlaylist matches, the activity adopts the service's instance and hands it to
            // the adapter; if the service has no list or an empty one, it gets the activity's
            // list. A non-empty service list for a different playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCachingEnabled returns false, so the service is told not to auto-start
                        // here.
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // An explicit track from the launch intent wins: it is played whatever state the
                // service is in, and both autoplay flags are cleared so refreshList cannot start
                // another track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads "stopped, or paused on a different
                    // list". A service paused on this same list is left paused, while one paused
                    // on another station's list gets this list's first track.
                    if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On connect the service is pointed at "audio_cache.dat" and then asked to load
            // "Radio111155_cache.dat" if that file is present, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio111155_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and the binding are cleared; cacheService keeps its last reference.
            cacheServiceBound = false;
            cacheBinding = null;
            isCachingEnabled();
        }
    };

    // Toggles the time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips visibility and then the flag, so timeHidden always matches what the
            // view shows; ticks that arrive before the time view is looked up do nothing.
            if (currentTimeView != null)
            {
                if (timeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs once per second while the service reports playing: each run draws the position
            // and reposts itself, and stops reposting as soon as playback stops. updatePlaybackUi
            // removes pending runs before posting so only one chain is active, and onStop removes
            // it.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the clock shows
                    // "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                // Without a seek bar only the time label is updated, and the next run is posted on
                // that label instead.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTime(formatTime(position));
                else
                    setCurrentTime("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**************
     ** INTERNALS *
     **************/

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
        // 1999)"; album "B" alone gives "Song (B)". Items with now-playing info get the URI
        // appended after a space, and without a title only the URI is used. The text goes through
        // R.string.listening_to; with neither title nor URI the result is "".
        String text = "";
        // A null item, or one with neither title nor URI, leaves text empty, and the method then
        // returns "" instead of a bare R.string.listening_to line.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so the URI is always joined after a space;
                // "Song (A)" with a shareable URI u gives "Song (A) u".
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shared by the stream-stats path with or without stats. Clearing infoTask and pendingItem
     * first marks the fetch as finished, so a later save or recreate does not restart it.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        infoTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        // The dialog work is posted to the handler so it runs on that thread whichever thread
        // delivered the stats.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed, not just dismissed, so the next request rebuilds
                // it through onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String lineSep = System.getProperty("line.separator");

                String shoutcast = "";
                trackInfoTitle = item.title;
                // empty() is compared by identity, so only that shared instance means there are no
                // stats.
                if (stats != null && stats != ShoutcastStats.empty())
                {
                    if (stats.status != 0)
                        shoutcast = getString(R.string.metadata_status_online);
                    else
                        shoutcast = getString(R.string.metadata_status_offline);

                    shoutcast += lineSep;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners);
                    shoutcast += lineSep;
                    shoutcast += getString(R.string.metadata_peak_listeners,
                            stats.peakListeners);
                    shoutcast += lineSep;
                    shoutcast += getString(R.string.metadata_max_listeners,
                            stats.maxListeners);
                    shoutcast += lineSep;
                    shoutcast += getString(R.string.metadata_bitrate,
                            stats.bitrate);

                    // When the stream reports a current song, it is shown under the item title
                    // after one blank line.
                    if (stats.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked so sections left over from a previous file
                // track stay hidden in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewUrl(item.uri);
            }
        });
    }

    private void loadPlaylist(long maxAgeInMilliSecs)
    {
        // Asks the manager service to load the saved playlist file; the answer arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while track info is
        // showing or pending and one day otherwise, and onRestart passes one day.
        Intent getIntent = new Intent("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.LOAD", null,
                Radio111155.this, Radio111155_PlaylistManager.class);
        getIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        getIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(getIntent);
    }

    /**
     * The mode is written to the activity's playlist and to the service's playlist, which may be
     * the same object, then committed to preferences so getShuffleMode and later loads pick it up.
     * Options-menu calls pass a null message and stay silent, while the shuffle button passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getShuffleMode call reads it.
                editor.commit();
            }
        }
        boolean haveToast = toastMessage != null && toastMessage.length() > 0;
        if (haveToast)
            showToast(toastMessage);
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode
     * rather than a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        boolean haveToast = toastMessage != null && toastMessage.length() > 0;
        if (haveToast)
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the separate
     * cancel listener covers back presses and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okCancelListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing this screen's playlist; for another list or
        // a stopped service, play is shown even if audio is running.
        boolean isThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean hasSeekBar()
    {
        return false;
    }

    private boolean cacheFileExists(String fileName)
    {
        // Needs the bound cache service to resolve the name to a path; with no service, or a null
        // or empty name, the file counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewUrl(String url)
    {
        // A null URL counts as not new. Any other URL is new unless it equals badHtml, the last
        // one whose stats fetch failed.
        return (url != null && !url.equals(badHtml));
    }

    private static String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    private void requestPermissionThenApply(final int requestCode, int trackIndex)
    {
        // Stored first because every asynchronous path, whether the rationale dialog, the system
        // permission prompt or onRequestPermissionsResult, reads these fields rather than the
        // arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio111155.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has already refused once, the rationale dialog is shown first; OK
            // re-requests with the stored code, and negative or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio111155.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed, then ask for it again.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome arrives in onRequestPermissionsResult with
                                        // this code, which maps it back to a ringtone type and
                                        // applies pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Radio111155.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                        }
                );
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio111155.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    applyTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    applyTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    applyTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Invalid request code
                    break;
            }
            // Cleared here because the request finished synchronously and no callback will clear
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this app's package, and onActivityResult, on REQUEST_WRITE_SETTINGS, resumes the chain with
     * the stored request if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
                }
        );
    }

    /**
     * Prepares a freshly loaded or expanded playlist before the service receives it. If the
     * service holds another instance of the same list, the new list takes over its current
     * position; if the service holds a different list, the method returns without touching the
     * service.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds the activity's current playlist, index matching
                // is skipped and only the player state is copied.
                if (!servicePlaylist.equals((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first with indexOf and then by URI, so a track that moved from row 2 to row
                    // 5 after a reload keeps playing marked at row 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one past the new list's size, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the rows and savePlaybackState see whether the
                // service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String toastMessage)
    {
        boolean haveToast = toastMessage != null && toastMessage.length() > 0;
        if (!haveToast)
            return;

        // One Toast is kept and reused, so a quick series of shuffle or repeat messages replaces
        // the text on screen instead of queueing several toasts.
        if (toast == null)
            toast = Toast.makeText(Radio111155.this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    private void applyThemeColor(int themeSwatchColor)
    {
        // -1 means no colour was supplied, so the text colour of the toolbar theme is used. If no
        // toolbar theme is found, themeColor keeps its previous value.
        if (themeSwatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeSwatchColor = defaultTextColor;
                themeColor = themeSwatchColor;
            }
        }
        else
            themeColor = themeSwatchColor;

        // toolbarTint starts as the theme colour and is replaced by the theme's secondary colour
        // derived from it when a toolbar theme exists.
        toolbarTint = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int highlighTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
            toolbarTint = highlighTextColor;
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // colour; the title and time text take the same colour.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(themeColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in this order, each toasting and returning on failure: external storage mounted,
     * playlist present, valid index, not a live stream, and telephony for ringtones. The copy
     * itself is left to SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void applyTrackAs(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are still
                    // allowed on a device whose phone type is none.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is passed along with the item so the service can locate
                    // the track's file.
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static boolean hasTrackTitle()
    {
        return true;
    }

    /**
     * Moves the playlist cursor first, then plays only when the adapter has an item at that row
     * and the service reference exists. The TRACK_INDEX extra tells the service which track to
     * start.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi re-read the now-playing text,
            // since it only sets the title when this reference is null.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind;
            // updatePlaybackUi then runs from onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // Kept in statusText so it survives recreation and so the receivers can tell whether the
        // title still shows the no_track placeholder.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // OFF is the default when nothing is stored; valueOf throws if the stored text is not a
        // RepeatMode name.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Gives the localized name used in the "unable to set" toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int typeTextResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeTextResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeTextResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeTextResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeText = getString(typeTextResId);
        return typeText;
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager: an expander with no tracks yet is
     * registered as the manager's current playlist, and the EXPAND intent carries the
     * resource-array ids. The manager saves after expanding and answers with PLAYLIST_EXPANDED,
     * which also stops the refresh animation started here.
     */
    private void reloadPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111155_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111155/radio_playlist_482854_504518_111155";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // The repeat mode set here is provisional; PlaylistManagerReceiver replaces it and the
        // shuffle mode with the stored preferences when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio111155_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111155_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111155_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111155_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111155_track_types);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, so the
     * RecyclerView keeps its adapter across reloads.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111155));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from this activity's own preferences file, where
        // savePlaybackState stores "listIndex"; with nothing stored, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Handles autoplay when the playlist arrives after the service. An explicit autoPlayTrack
        // is played only when the service is stopped, or paused on a different list; otherwise a
        // pending autoplay starts track 0 under the same test. Both paths then clear
        // autoPlayPending, but with neither flag set the method returns before that.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored preference wins, and valueOf throws if it is not a ShuffleMode name. With nothing
     * stored, the playlist's mode is used, then the service's, and SEQUENTIAL only when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the scroll position and, when a playlist exists, its player state and current index
     * into this activity's preferences; onPause and the refresh action call it. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service holds a playlist that isSamePlaylist matches; the transport
        // buttons and AudioServiceReceiver use this to ignore playback of other stations' lists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        // Visibility is forced back on because the timer may have stopped while the time was
        // hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(Radio111155.this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        // Devices that report PHONE_TYPE_NONE are treated as having no telephony; if the service
        // lookup returns null, telephony is assumed present.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Expanding the refresh action view starts the animation. Before onCreateOptionsMenu has run
     * there is no item yet, so the request is remembered and replayed when the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (mRefreshActionItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshActionItem);
            startWhenReady = false;
        }
        else
            startWhenReady = true;
        startRefreshWhenActionReady = startWhenReady;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (mRefreshActionItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshActionItem);
        // Clearing the flag keeps a menu rebuilt later from restarting an animation that has
        // already ended.
        startRefreshWhenActionReady = false;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service is playing this playlist, so a different station's
        // playback never changes this screen.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is read from the service only when no title view is cached yet, that
                // is, on first use, after playTrack or after onStop; later title changes arrive
                // through the NOW_PLAYING_TEXT_CHANGED broadcast.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Pending runs are removed before posting so that repeated calls never start
                    // two once-per-second updater chains.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setCurrentTime("0:00");
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The manager gets the playlist object through the static setCurrentPlaylist rather than
        // in the intent, so it must be set before the SAVE intent is started.
        Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.action.SAVE", null,
                this, Radio111155_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio111155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /*************
     ** ACTIVITY *
     *************/

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row already detached from the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String eventId = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu items carry the action in the group id and the row in the item id. Without a valid
        // row no menu is built; a row with no item still gets the generic header and the sound and
        // share options.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires telephony, matching the check applyTrackAs makes later.
        if (canSetRingtone && hasTelephony())
            menu.add(MENU_COPY_TO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (canSetNotificationSound)
            menu.add(MENU_COPY_TO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
            menu.add(MENU_COPY_TO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111155_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the return from the write-settings screen is handled here. If the grant was given
        // and a request is still parked, the chain continues to the storage-permission step;
        // otherwise the parked request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestPermissionThenApply(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the activity's playlist to the service and asks for its current track.
        // Without a playlist the index sent is 0.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                String eventName = getEventName();
                String eventId = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service is on this list, previous and next go to the service; otherwise
            // only the playlist cursor moves and the rows are redrawn, so nothing starts playing.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Item id -1 marks items that carry no row position, and those go to the superclass
        // unchanged.
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            case MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        // The fetch is not started here; showDialog leads to onPrepareDialog,
                        // which reads pendingItem and starts the task matching the item type.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_COPY_TO_RINGTONE:
                if (!canSetRingtone)
                    break;

                // The write-settings grant is checked before storage permission; once it is
                // missing, the settings screen comes first and onActivityResult resumes this
                // chain.
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    break;
                }

                requestPermissionThenApply(REQUEST_SET_RINGTONE, index);
                break;

            case MENU_COPY_TO_NOTIFICATION:
                if (!canSetNotificationSound)
                    break;

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    break;
                }

                requestPermissionThenApply(REQUEST_SET_NOTIFICATION_SOUND, index);
                break;

            case MENU_COPY_TO_ALARM:
                if (!canSetAlarmSound)
                    break;

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    break;
                }

                requestPermissionThenApply(REQUEST_SET_ALARM_SOUND, index);
                break;

            case MENU_SHARE:
                if (!canShare)
                    break;

                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String message = buildNowPlayingText(audioItem);
                        // Items that yield no share text fall back to the generic "listening to"
                        // line with the app name.
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (sendIntent != null)
                    startActivity(sendIntent);
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be queued; other rows
                    // fall through with no feedback.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                    {
                        // Separate request codes keep these PendingIntents from matching ones made
                        // for earlier downloads, since PendingIntent matching ignores extras and
                        // flags 0 would otherwise reuse the earlier extras.
                        int requestCode = RequestCodes.next();
                        Playlist startOnlyPlaylist = playlist;
                        String startOnlyTitle = downloadItem.title;

                        // This intent is what runs once the download finishes: it starts
                        // AudioService on the same track and playlist id, and carries a nested
                        // PendingIntent that reloads the saved playlist from PLAYLIST_FILENAME.
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (startOnlyPlaylist != null)
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", startOnlyPlaylist.id);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111155_PlaylistManager.getActionPrefix());
                        if (startOnlyTitle != null && !startOnlyTitle.isEmpty())
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", startOnlyTitle);

                        Intent loadIntent = Radio111155_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                        // PendingIntent to AudioCacheService.
                        if (cacheService != null)
                            cacheService.download(downloadItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }

                        String eventName = getEventName();
                        String eventId = getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(downloadItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_CANCEL:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.uri);
                }
                break;

            case MENU_DELETE:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(deleteItem.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_PLAY_TRACK:
            case MENU_PLAY_FROM_HERE:
            {
                playTrack(index);

                String eventName = getEventName();
                String eventId = getActivityTitleForAnalytics();
            }
                break;

            case MENU_PAUSE:
                // Pause and stop act only on the row that is current in the list the service is
                // playing; for any other row the item does nothing.
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isSameList || !playlist.isCurrentIndex(index))
                        break;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isSameList || !playlist.isCurrentIndex(index))
                        break;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case MENU_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean isReset = false;
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the playing row, playback is stopped and the stored progress goes back
                    // to 0 when the cache service is bound; for other rows only the stored
                    // progress is reset, and only when the cache service is bound. Rows are
                    // redrawn only if something changed.
                    if (isSameList && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        isReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        isReset = true;
                    }

                    if (isReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = Radio111155.this;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        setToolbarTitle(R.string.Radio111155_activity_title);

        // Fills the controls slot with the radio_controls layout; View.NO_ID leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null && stub != null)
                stub.setVisibility(View.GONE);
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppInfo.getAccentColor(Radio111155.this);

        // trackInfoPending is set when the restored state shows the info dialog open or a fetch in
        // progress; it later forces a load with max age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            badHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed back into the view before any service broadcast
            // arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoplay must not fire
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already busy, this instance starts the work. An expandable
        // playlist is requested from the manager and arrives by broadcast; a plain one is built
        // here and shown at once.
        if (!Radio111155_PlaylistManager.isLoading(Radio111155.this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio111155_track_types,
                    R.array.Radio111155_track_files);

            if (playlistExpandable)
            {
                // 86400000 ms is one day (24 × 60 × 60 × 1000).
                long maxAgeInMilliSecs = showingTrackInfo || trackInfoPending ?
                        0L :
                        86400000L;
                mNeedRefreshAction = true;

                loadPlaylist(maxAgeInMilliSecs);
            }
            else
            {
                // When isExpandable is false, the playlist is built at once from the resource arrays
                // and shown without going through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio111155.this);
                builder.folder = "Radio111155/radio_playlist_482854_504518_111155";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                                R.array.Radio111155_track_files,
                                R.array.Radio111155_track_titles,
                                R.array.Radio111155_track_descriptions,
                                R.array.Radio111155_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is loading, this instance just waits for its broadcast. On a fresh
            // start the refresh-item flag is recomputed, since there is no saved state to restore
            // it from, and the animation starts if the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio111155_track_types,
                        R.array.Radio111155_track_files);
                mNeedRefreshAction = playlistExpandable;
            }
            if (Radio111155_PlaylistManager.isExpanding(Radio111155.this))
                startRefreshAnimation();
        }

        // Allow volume buttons to control volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in initialRotation.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            initialRotation = d.getRotation();

        // -1 asks applyThemeColor to take the toolbar theme's text colour until the swatch
        // callback supplies a real one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The content view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll position; both buttons and cancel only clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio111155.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio111155.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int anId)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog open = new ProgressDialog(Radio111155.this);
                open.setMessage(getString(R.string.getting_track_info));
                open.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item; the
                // dialog is removed so a later request builds a fresh one.
                open.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return open;
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when showShareAction is
        // false it is removed instead.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        }
        else
            menu.removeItem(R.id.share);


        // The refresh item stays only for expandable playlists; capturing it here lets a
        // remembered refresh request start its animation now.
        if (mNeedRefreshAction)
        {
            mRefreshActionItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            mRefreshActionItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps a late task result from posting dialog work to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // Repeat items need a playlist and otherwise fall through to the superclass; shuffle items
        // are handled even without one, since the mode is also stored in preferences.
        switch (id)
        {
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Answers with a "no current track" toast every time.
            case R.id.goto_current_track:
            {
                Toast error = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (error != null)
                    error.show();
                handled = true;
            }
                break;

            case R.id.refresh:
            {
                // The scroll position and player state are saved before reloadPlaylist replaces
                // the playlist, so refreshList can scroll back to the same row.
                savePlaybackState();
                reloadPlaylist();

                String eventName = getEventName();
                String eventId = getActivityTitleForAnalytics();

                handled = true;
            }
                break;

            case R.id.share:
            {
                String message = "";

                // When the service has a current track its now-playing text is used, unless it is
                // the no_track placeholder, with a shareable URI appended after a space. Without
                // one, the text is built from the playlist's current item, and the generic app
                // line is the last resort.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.uri;
                        }
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = buildNowPlayingText(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
            }
                break;

            default:
                break;
        }

        // Items not handled here go to the superclass, so toolbar items it owns still work.
        if (!handled)
        {
            boolean result = super.onOptionsItemSelected(item);
            if (result)
                return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved at each pause so the list position and player state survive even if the process is
        // killed before onStop.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each of the artist, album, year, stats and description sections is hidden, heading
            // and divider included, when its text is null or empty, and shown with the text
            // otherwise. The title section stays and falls back to the "no title" string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView v;
                v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null)
                    v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null)
                        {
                            // The scroll is restored only when a description is shown. It is
                            // posted so it runs after the dialog has laid out its content, because
                            // before layout the scroll range is still empty.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else
            if (id == DIALOG_GETTING_TRACK_INFO)
            {
                final AudioItem item = pendingItem;
                // With no pending item there is nothing to fetch. The dialog is removed in a
                // posted runnable rather than while it is still being prepared.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Picks the fetch by item type: stream statistics for live streams, embedded tags
                // read from the asset file for assets, and a remote lookup by URI for everything
                // else. Each path ends in showDialog(DIALOG_TRACK_INFO).
                if (item.type.isLiveStream())
                {
                    // A live stream's stats are fetched only when its URI differs from badHtml;
                    // otherwise the dialog opens at once with ShoutcastStats.empty().
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastStats stats)
                            {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // HTTP errors leave badHtml alone so the URL may be tried again;
                                // other errors mark it, and the next request for it skips the
                                // fetch.
                                if (errorCode != StreamInfoTask.ERROR_HTTP)
                                    badHtml = url;
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    // A null info still opens the dialog, with artist, album and
                                    // year blank, so those sections are hidden.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try
                    {
                        String assetFile = null;
                        String assetName = item.uri;
                        // The asset path is the playlist folder plus "/" plus the item's uri; with
                        // an empty folder the uri is opened as it is. Without a playlist the
                        // built-in folder name is used.
                        String audioFolder = playlist != null ? playlist.folder
                                : "Radio111155/radio_playlist_482854_504518_111155";
                        if (audioFolder == null ||
                                "".equals(audioFolder))
                            assetFile = assetName;
                        else
                            assetFile = audioFolder + "/" + assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // If the asset cannot be opened, the dialog still appears with the title
                        // and description only.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                }

                // The task is recorded before execution so the progress dialog's cancel can stop
                // it.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applyTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared whatever the outcome, so a denial does not leave a stale
        // index behind.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the manager-backed playlist is refreshed on return: an EXPANDED status re-expands
        // from resources and a SAVED status reloads the saved file with a one-day age. Other
        // statuses leave the current list as it is.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio111155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress; onCreate treats its
        // presence as a pending dialog.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", badHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The current scroll offset is read from the live dialog so the description reopens where
        // the user left it; otherwise the last known value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        sourceType = PodcastPreferences.getPlaybackMode(Radio111155.this);

        // Binds with a START intent carrying player type 3. serviceBinding stops a repeated
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held; onStop unregisters them and nulls the
        // fields, so each start gets exactly one registration.
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the current playback state at once when audioService is still set from an earlier
        // connection; otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable playlist is saved on stop unless the manager is loading or expanding.
        if (playlistExpandable)
        {
            // The playlist is saved on stop unless the manager is still loading, which keeps a
            // partly loaded list from overwriting the saved file.
            if (!Radio111155_PlaylistManager.isLoading(Radio111155.this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was issued even if it has not connected yet, then clears both flags
        // so the next onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // The once-per-second updater and the blinking are stopped because no one sees the screen,
        // and the cached views are dropped so the next start looks them up again and re-reads the
        // title.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        stopBlinking();
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int pageSwatchColor, int pageSwatchTextColor)
    {
        int color = pageSwatchColor;
        // -1 means the swatch supplied no colour, so the controls keep their current background;
        // the text colour is applied either way.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(pageSwatchTextColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            String action = receivedIntent.getAction();
            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else
                if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action))
                {
                    ;
                }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            String action = receivedIntent.getAction();
            // updateService is decided before the playlist field is replaced, because it compares
            // the service's list with the old playlist. Repeat and shuffle are read first for the
            // same reason, so getShuffleMode can fall back to the old playlist's mode when nothing
            // is stored.
            boolean isLoaded = "com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (isLoaded)
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio111155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    // A loaded list is saved again right away so the file reflects the preference
                    // modes and the index taken from the service.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCachingEnabled();
                }
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When nothing usable could be loaded, the playlist is rebuilt from the resource
                // arrays through the expand path.
                reloadPlaylist();
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as a load, without an extra save, since the expand request already
                // asked the manager to save after expanding; the refresh animation stops even when
                // no playlist came back.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio111155_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check; ERROR_EXPANDING stops the refresh
            // animation, and load or save errors change nothing on screen.
            if (!"com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.washingtonusa.Radio111155.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = receivedIntent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            String action = receivedIntent.getAction();
            // Broadcasts about playback of another playlist are ignored, so this screen only
            // mirrors its own station.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                String state = receivedIntent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                receivedIntent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not an AudioService.PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button and a zeroed clock before audio starts;
                    // Stopped also blanks the title unless it already shows the no_track
                    // placeholder; Playing redraws from the service and restarts the updater;
                    // Paused starts the blinking time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playing and paused
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, so the clock shows "0:00".
                    int position = receivedIntent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                hasTimeDisplay();
                int position = receivedIntent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(position));
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                hasTrackTitle();
                String text = receivedIntent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text arriving
                // while the service is stopped is blanked, unless the title already shows the
                // placeholder.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED needs no work here; only ERROR replaces the title with the message it
            // carries, when there is one.
            if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
            {
                String errorMessage = receivedIntent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk
    // and with the audio service's current playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist, cache service and
         * audio service through it from the background thread.
         */
        Radio111155 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist == null || cacheService == null)
                return new Boolean(false);

            boolean listHasChanged = false;

            // Both network checks are taken once, so the whole pass uses one consistent answer.
            boolean haveCache = NetworkUtils.isCacheAvailable();
            boolean allowCacheFromNow = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null)
            {
                // When the service plays another list, the current item is AudioItem.empty(). The
                // isSameList checks below then keep every item from counting as current.
                boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isSameList ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int size = activity.playlist.size();
                for (int i = 0; i < size; ++i)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (cacheService.isTracked(uri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        // Reconciles the downloaded flag with the disk: a flag whose file is gone,
                        // or whose cache is unavailable, is cleared; an item in DOWNLOADED state
                        // without the flag gets it set if the file exists, or goes back to NONE.
                        if (cacheItem.downloaded)
                        {
                            if (haveCache && activity.cacheFileExists(cacheItem.fileName))
                                ;
                            else
                            {
                                cacheService.setDownloaded(uri, false);
                                listHasChanged = true;
                            }
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (haveCache && activity.cacheFileExists(cacheItem.fileName))
                                    cacheService.setDownloaded(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                listHasChanged = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads start once downloading is allowed. Items still marked
                        // PLAYING or STREAMING that are no longer the service's current item are
                        // set to STOPPED, so no row keeps showing a track that has ended.
                        if (allowCacheFromNow && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                cacheService.downloadFile(item.uri);
                        }
                        else
                            if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isSameList || !isCurrentItem)
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listHasChanged = true;
                                }
                            }
                    }

                    CacheItem.CacheState audioServiceCacheState;
                    // The current item's status follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused, and left unchanged when stopped.
                    if (isSameList && isCurrentItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                audioServiceCacheState = CacheItem.CacheState.STREAMING;
                            else
                                audioServiceCacheState = CacheItem.CacheState.PLAYING;
                        }
                        else
                            if (activity.audioService.isPaused())
                                audioServiceCacheState = CacheItem.CacheState.PAUSED;
                            else
                                audioServiceCacheState = null;

                        if (audioServiceCacheState != null)
                        {
                            cacheService.setStatus(uri, audioServiceCacheState);
                            listHasChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service, only the downloaded-flag and file checks run;
                // playback-related statuses are left as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size; ++i)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    if (cacheService.isTracked(uri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (haveCache && activity.cacheFileExists(cacheItem.fileName))
                                ;
                            else
                            {
                                cacheService.setDownloaded(uri, false);
                                listHasChanged = true;
                            }
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (haveCache && activity.cacheFileExists(cacheItem.fileName))
                                    cacheService.setDownloaded(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                listHasChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag tells onPostExecute whether any status changed and the rows need redrawing.
            return new Boolean(listHasChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean listHasChanged = (Boolean) result;
            // Nothing is redrawn for a cancelled task or when no status changed.
            if (!isCancelled() && listHasChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
