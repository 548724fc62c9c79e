/*
 * Hosts a radio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the play, pause, title and elapsed-time views in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio111180_PlaylistManager through started-service
 * intents; the result is read back with getCurrentPlaylist once PlaylistManagerReceiver hears the
 * matching broadcast. Both paths end in refreshAdapter, which shares the one-time auto-play
 * decision with onServiceConnected: whichever first has both a playlist and a service handles it.
 * onStart binds the service and registers three receivers, and onStop saves the playlist and
 * releases them. Track context menus lead to sharing, cache downloads, ringtone setting behind two
 * permission steps, and a track-info dialog filled by background tasks.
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
 * The three interfaces let PlaylistAdapter call back into this activity for row clicks and row
 * context menus, which is why refreshAdapter passes this activity to the adapter three times.
 * Fields such as audioService, playlist and statusText are shared by lifecycle methods, service
 * connections and receivers, all called on the main thread. CacheSyncTask is the exception: it
 * reads playlist, audioService and audioCacheService from a background thread.
 */
public class Radio111180 extends AndromoActivity implements View.OnClickListener,
                                                        PlaylistAdapter.ItemClickListener,
                                                        PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys in the activity's private preferences, written together by savePreferences. Only
     * KEY_LIST_INDEX is read back in this class, by refreshAdapter, to restore the list's scroll
     * position after the adapter is set.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Group ids for track context menu items, while each item's id carries the track position, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     * onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4; onContextItemSelected also handles 11
     * to 19. The ringtone, notification and alarm values 1 to 3 double as runtime permission
     * request codes, and onRequestPermissionsResult maps them back to RingtoneManager types.
     */
    private static final int MENU_GROUP_ITEM = -1;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is the indeterminate progress dialog
     * whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the collected fields once
     * showTrackInfo posts it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult. Its
     * value of 50 keeps it apart from the ringtone permission request codes 1 to 3, which go
     * through onRequestPermissionsResult instead.
     */
    private static final int RESULT_CODE_SYSTEM_PERMISSION = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track-info state for the dialog. The texts, the scroll offset and the pending item are
     * written to the saved-instance bundle and read back in onCreate, so an open dialog or a
     * lookup in progress survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose url equals this value skips the stream lookup and
     * gets empty statistics. It is restored from the "LastBad7Html" bundle key. Being volatile, a
     * write on one thread is visible to reads on any other.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once an
     * auto-play decision has been made, so track 0 starts at most once per launch.
     */
    private boolean initialPlay;
    /**
     * Set while the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * startProgressPending records that the refresh spinner should run but refreshItem does not
     * exist yet; onCreateOptionsMenu starts it once the item exists. refreshNeeded decides whether
     * the refresh item stays in the menu at all.
     */
    private boolean startProgressPending;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding statusLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set, so onCreate fills it from AppInfo.getAccentColor; later it goes to
     * AppInfo.getAppName to build the fallback share text.
     */
    int stationId = -1;
    /**
     * Remember which ringtone type and track a request was for while the permission dialogs or the
     * settings screen are open. -1 in both means nothing is pending, and every outcome path resets
     * both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Starting tint and accent values; applyThemeColor(-1) at the end of onCreate replaces them
     * from the toolbar theme, but keeps this themeColor when the theme attribute has no resource.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set before bindService so a second onStart does not bind again. It is
     * cleared only in onStop, which unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These menu switches are not assigned anywhere else in the class, so with these values the
     * track context menu offers only track info and share.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The state the blink timer shows next; stopBlinking forces the time view back to visible
     * whatever this holds.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here from
     * task callbacks change dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and refreshAdapter handles it sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service's binder is a ServiceBinder whose serviceReference yields the service
            // instance; the null checks below cover the case where that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;

            // Get service reference
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Has no effect unless the service already holds this playlist, because
            // updatePlaybackUi checks isPlaylistPlaying first.
            updatePlaybackUi();

            // If paused, start blinking the current time view
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // Set up playlist
            if ((playlist != null) && (audioService != null))
            {
                // Reconciles the two lists. If the service already holds the same playlist, the
                // activity and adapter adopt the service's instance so that both sides share one
                // object's current index and modes. If the service holds a different non-empty
                // list, that list is left alone and this screen's controls stay inert. If it holds
                // none or an empty one, it is given this activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-off to the service sets playerType 3 and turns auto-start
                        // off. The same value goes in the PLAYER_TYPE extra of the bind and play
                        // intents.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If there's a pending command to play a track, execute it now.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialPlay = false;
                    return;
                }
                if (initialPlay)
                {
                    // Starts track 0 only if the service is stopped, or paused on another list.
                    // For example, a service paused on this same list, or playing anything at all,
                    // is left as it is. The whole block runs only when the playlist is already
                    // built, so an expandable list defers this decision to refreshAdapter.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    initialPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so UI
            // code can still query the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get service reference
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service reference is set before the two file calls; the service is asked
            // to change its file and then to load the named cache file if it is not missing, in
            // that order on each connection.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111180_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping statusLoader along with the flag means nothing keeps a binding that
            // belonged to the lost connection.
            statusLoader = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the time view if titleBlinkOn is set and hides it otherwise,
                // then flips the flag, so consecutive ticks alternate visible and invisible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs once per second while the service plays. A position of -1 means no position is
            // known, so the text shows "0:00". The runnable posts itself again only while
            // isPlaying is true, so pausing or stopping ends the loop without an explicit removal.
            // It reposts on the seek bar when one exists and on the time view otherwise.
            if (audioService != null)
            {
            	if (seekBar != null)
            	{
	                // Update progress bar
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                	seekBar.setProgress(position);
	                	setCurrentTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
	                	seekBar.setProgress(position);
	                	setCurrentTimeText("0:00");
	                }
	                // Repeat every second
	                if (audioService.isPlaying())
	                {
	                	seekBar.postDelayed(this, 1000);
	                }
            	}
            	else
            	{
	                // Update time view
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                	setCurrentTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
	                	setCurrentTimeText("0:00");
	                }
	                // Repeat every second
	                if (audioService.isPlaying())
	                {
	                	currentTimeView.postDelayed(this, 1000);
	                }
            	}
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the static helper for the "material"
        // parent kind.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        // Loads audio_main; onCreate then inflates the controls into its music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both to hear the audio, ringtone and playlist services and to
        // register the receivers in onStart, so the manager must exist before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111180_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflates radio_controls into the stub. With NO_ID as inflated id, the inflated root
            // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they are looked up only after the stub is
        // inflated. Each lookup is guarded, so a controls layout without one of them still works
        // without that button.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Create a layout manager to position the items and then attach
        // the layout manager to the recycler view.
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because savePreferences reads the first fully
        // visible row and refreshAdapter scrolls back to it.
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = AppInfo.getAccentColor(this);
        }

        // hasTrackInfoTask is true if the info dialog was open or an item was still being looked
        // up at save time. It later forces a max age of 0 for the playlist load.
        boolean hasTrackInfoTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfoTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                hasTrackInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back on screen at once, before the service reconnects and
            // before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
            	setTrackTitle(statusText);
            }

            // Restores the spinner and menu flags, and the expandable flag, so a recreated screen
            // builds the same options menu as before.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity after rotation
        // does not replay the requested track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example: a launch from the launcher gives true, a launch from a notification gives
        // false, and any recreation gives false.
        initialPlay = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // max age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track-info dialog or
        // lookup is pending. Either way the list arrives later through PlaylistManagerReceiver.
        if (!Radio111180_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio111180_track_types,
                                                R.array.Radio111180_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                long maxAge = (!showingTrackInfo && !hasTrackInfoTask) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built right here from the resource arrays and shown
                // at once; the playlist id is this class's name, which is what isSamePlaylist
                // checks can compare against.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111180/radio_playlist_482854_504518_111180";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                                R.array.Radio111180_track_files,
                                R.array.Radio111180_track_titles,
                                R.array.Radio111180_track_descriptions,
                                R.array.Radio111180_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist is still null, so getPlaylistMode falls back to the
                // stored preference, then the service's mode, then SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, playlist stays null until its broadcast arrives. The
            // expandable flag is computed again only on a fresh start, because a recreated
            // activity restored it from the bundle. The spinner is requested only for an expansion
            // in progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio111180_track_types,
                                                        R.array.Radio111180_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio111180_PlaylistManager.isExpanding(this))
            {
                setRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the display's rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme rather than from a
        // given value.
        applyThemeColor(-1);
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the playlist manager service to load the saved JSON file, no older than maxAge
        // milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // makes the receiver expand from resources instead.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.action.LOAD", null,
                                    this, Radio111180_PlaylistManager.class);

        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111180_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio111180_PlaylistManager.class);

        // The seed playlist, with the same folder, modes and id as the in-place build, is stored
        // with setCurrentPlaylist before startService. The manager gets the resource array ids and
        // is told to save after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111180/radio_playlist_482854_504518_111180";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111180_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111180_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111180_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111180_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111180_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111180_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now or, if the menu is not built yet, as soon as it is.
        setRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.action.SAVE", null,
                                    this, Radio111180_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111180_playlist.json");
        // The list to save is passed through the manager's setCurrentPlaylist before the SAVE
        // intent starts the service; the intent itself carries only the file name.
        Radio111180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Return from the write-settings screen. If the permission is now granted and a request is
        // pending, the flow moves on to the storage permission step, which clears the pending
        // values itself. Otherwise the request is dropped.
        case RESULT_CODE_SYSTEM_PERMISSION:
            {
                if (canWriteSettings())
                {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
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
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playlist state each time the screen loses focus, so
        // refreshAdapter can restore the scroll on the next build.
        savePreferences();
        retainingConfig = false;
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
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item of an unfinished lookup is saved so that onCreate can rebuild the track-info
        // state and load with a max age of 0.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // not written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View rootView = trackInfoView.findViewById(R.id.scrollview);
            if (rootView != null)
            {
                trackInfoScrollY = rootView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Playback mode is re-read from preferences on each start, since it can change while the
        // screen is stopped.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds only if neither bound nor mid-binding. The intent carries the START action and
        // player type 3, and BIND_AUTO_CREATE creates the service if needed; playerConnection
        // finishes the set-up.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so on a restart this can update the controls from
        // the old reference before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is loading or expanding, then
     * releases what onStart acquired.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the full playlist if it's expandable.
        if (playlistExpandable && !Radio111180_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Skipped while the manager is loading or expanding, since the list in memory may not
            // yet be the one being built.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection has not yet completed, then clears both flags so that the
        // next onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached view references are dropped and looked up again on demand by setTrackTitle and
        // resetProgress. A null trackTitleView also makes updatePlaybackUi rewrite the title. Only
        // the time view's pending progress updates are removed here.
        trackTitleView = null;
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a stopped screen does not restart
        // it when the menu is rebuilt.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Resyncs an expandable list with the manager on return: an EXPANDED status leads to a
        // fresh expansion, and a SAVED status leads to a reload with the one-day max age. Any
        // other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio111180_PlaylistManager.getStatus(this);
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
    protected void onUserLeaveHint()
    {
        // Called when the user presses Home button
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container used in onCreate.
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any track-info lookup and the blink timer, and drops the service reference, before
        // super.onDestroy runs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible, the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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

        // The refresh item stays only for expandable lists. Keeping its reference lets
        // setRefreshProgress expand it, and a spinner requested before the menu existed is started
        // here.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                setRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setRefreshProgress()
    {
        // The refresh item's action view serves as the spinner. Without the item, the request is
        // remembered: for example, onCreate during an expansion sets the flag, and
        // onCreateOptionsMenu later starts the spinner.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the pending flag even when there is no item, so a cancelled request is not
        // replayed later.
        startProgressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // This entry always answers with the no_current_track message; it does not scroll the
            // list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.refresh:
        {
            // The scroll position and state are saved before the manager is asked to rebuild the
            // list from resources.
            savePreferences();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }

        case R.id.repeat_mode_all:
            // Repeat-mode entries work only when a playlist exists; otherwise the result is false
            // and the item falls through to super.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
                break;
            }
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
                break;
            }
            result = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
                break;
            }
            result = false;
            break;

        case R.id.share:
        {
            String text = "";
            // Share text comes first from the service, when it has a current track: its
            // now-playing text is used unless it is empty or equals the no_track string, and a
            // shareable uri is appended after a space. For example, "Song" with uri U gives
            // listening_to("Song") + " " + U. Only when the service has no current track is the
            // playlist's current item tried through getNowPlayingText.
            if ((audioService != null) && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            // Any empty result falls back to listening_to with the app name, so the share sheet
            // never gets empty text.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to,
                                AppInfo.getAppName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            result = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = true;
            break;

        case R.id.stop:
        {
            if (audioService != null)
            {
                // Stopping goes through the service's own stop action as a started-service intent
                // rather than a direct call.
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());

                startService(intent);
            }
            result = true;
            break;
        }
        default:
            result = false;
            break;
        }

        // Ids handled above return true; all others go to the base class.
        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text for one track. With a title, artist, album and year follow in
     * parentheses, in that order and comma-separated. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". A shareable item adds " " and its url. Without
     * a title the url stands alone, and a null item gives empty text. A non-empty result goes
     * through R.string.listening_to; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    // The title is non-empty inside this branch, so a shareable uri always follows
                    // a single space.
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another list never changes this screen.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                // Decide whether play or pause button should be visible.
                String value = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(value))
                {
                // Preparing shows the new track's text and the pause button, stops the blink and
                // zeroes the seek bar and time.
                case Preparing:
                    // Update title view
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress and shows the play button. The title is blanked unless
                // it already shows the no_track message, so that message stays visible.
                case Stopped:
                    resetProgress();

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // If statusText is something other than the error message,
                    // clear it.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing refreshes the whole control area, which restarts the one-second progress
                // updates.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the elapsed time until playback resumes
                // or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change so their indicators match the service.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
            {
            	// The position extra defaults to 0; the text is updated whether or not a seek bar
            	// exists.
            	if (seekBar != null)
            	{
                    // Update seek bar
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Update current time text view
                    setCurrentTimeText(TimeFormatter.format(position));
            	}
            	else
            	{
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    // Update current time text view
                    setCurrentTimeText(TimeFormatter.format(position));
            	}
            }
            else
            if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. While the service is stopped, a
                // non-empty text is blanked when the current title is something other than that
                // message, which matches what the Stopped case does.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // If statusText is something other than the error message,
                    // clear it.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else
            if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Runs only when the time view is known, and always leaves it visible, so stopping
        // mid-blink cannot leave the time hidden.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily because onStop drops the reference.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi()
    {
        // Works only when the service holds this playlist. The title is written only when the view
        // reference was dropped, as after onStop or playTrack, so a title set by a broadcast is
        // not overwritten. The progress runnable is removed before being reposted, so this path
        // never queues two copies.
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                // Update status text
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update current time view
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Repeat every second
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // The buttons follow the service's isPlaying whether or not it has a current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when the view cannot be found, so it is still saved to the
        // bundle and restored.
        statusText = title;

    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(title);
    	}
    }

    private void setCurrentTimeText(String text)
    {
    	// Lazily finds the time view; if the layout lacks it, the text is dropped silently.
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
	        currentTimeView.setText(text);
    	}
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playing and the service holds this list; exactly one of the two
        // buttons is visible after each call.
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                // Start service for playback
                if (audioService != null)
                {
                    // Hands the list to the service first so that the play intent's TRACK_INDEX
                    // refers to this list, with the playlist's current index or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());

                    intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause playback
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.prev:
                // Playing audio - Go to previous track
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                break;
            case R.id.next:
                // Playing audio - Go to next track
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                break;
            case R.id.indicator_shuffle:
                // Toggles against getPlaylistMode, which reads the stored preference before the
                // playlist's own value, and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first press gives ONE_TRACK.
                switch(((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
                break;
            }
        }

    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION from a detached row, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setRingtoneWithPermission(int type, int index)
    {
        // The request is recorded first, because the dialog and permission callbacks finish it
        // asynchronously.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio111180.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showOptionsDialog(prompt, listener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With storage access already granted, the group maps directly to a RingtoneManager
            // type: for example MENU_GROUP_NOTIFICATION (2) gives TYPE_NOTIFICATION. The pending
            // values are then cleared.
            switch (type)
            {
            case MENU_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page where the user can let this package modify system
                    // settings. Its result arrives in onActivityResult under
                    // RESULT_CODE_SYSTEM_PERMISSION, which checks canWrite again.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.fenvanix.washingtonusa"));
                    startActivityForResult(intent, RESULT_CODE_SYSTEM_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showOptionsDialog(prompt, listener, onCancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case MENU_GROUP_RINGTONE:
            // An empty result array, as when the request is interrupted, counts as denial. The
            // track comes from pendingTrackIndex, set before the request.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_GROUP_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared after every result, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API 23 no special grant exists, so the check passes; from API 23
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Called by PlaylistAdapter to populate the context menu of a track.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        // An invalid position gives an empty menu, not even a header.
        if (!playlist.isValidIndex(position))
        {
            return;
        }

        // Add menu item(s)
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The item id is the track position, so onContextItemSelected can get the track back
            // with getItemId.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, since a device without telephony cannot use
        // a ringtone.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        // An item id of -1 cannot be a track position, so such items go to the base class
        // unchanged.
        if (index == MENU_GROUP_ITEM)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Cases that end in break reach the final return true, so a disabled or failed action
        // still counts as handled. Only the default case and the -1 id reach the base class.
        switch (groupId)
        {
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    item.type.isLiveStream();

                    // Stream or local
                    trackInfoItem = item;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        case MENU_GROUP_RINGTONE:
            if (ringtoneMenuEnabled)
            {
                // Setting a sound needs the write-settings grant first and then the storage
                // permission; each step records the request so that the next one can resume it.
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(MENU_GROUP_RINGTONE, index);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                }
                return true;
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, index);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                }
                return true;
            }
            break;
        case MENU_GROUP_ALARM:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(MENU_GROUP_ALARM, index);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                }
                return true;
            }
            break;
        case MENU_GROUP_SHARE:
            if (shareMenuEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Uses the same formatter as the share toolbar action, with the app-name
                        // fallback when the track has neither title nor url.
                        String text = getNowPlayingText(item);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case MENU_GROUP_CACHE_AND_PLAY:
            // Download to cache and play when done
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                // Only downloadable files qualify; live streams cannot be cached.
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // The play intent, wrapped in a PendingIntent, carries the track index, player
                    // type, playlist id, manager prefix, optional title, and a nested
                    // PendingIntent that loads the saved playlist. Two separate RequestCodes.next
                    // values keep the two PendingIntents from matching each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null,
                                            this, AudioService.class);
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio111180_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio111180_PlaylistManager.createLoadIntent(this, "Radio111180_playlist.json");
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent there is nothing to run after the download, so the
                    // action is abandoned with a message.
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Downloads through the bound cache service when available; otherwise the same
                    // request goes as a started DOWNLOAD intent with autoplay on and the
                    // PendingIntent attached.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Download
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item.uri);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case MENU_GROUP_CANCEL:
            // Stop downloading
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case MENU_GROUP_PAUSE:
            // Pause and stop act only if the service holds this list and the chosen row is its
            // current track; otherwise they fall to the final return true with no effect.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(intent);
                return true;
            }
            break;

        case MENU_GROUP_STOP:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
                return true;
            }
            break;

        case MENU_GROUP_RESET:
            if ((audioService != null) && (playlist != null))
            {
                boolean reset = false;
                // On the current track of this list, playback stops and the saved progress for its
                // uri is set to 0. Any other track only has its progress reset, which needs the
                // cache service. Rows are redrawn only if something was reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
    	            audioService.playerType = 3;
    	            audioService.setAutoStart(false);

                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    reset = true;
                }
                else
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                    reset = true;
                }
                if (reset)
                {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENU_GROUP_DELETE:
            // Delete cache file and set cache status to none.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // Deletes through the bound service if present; otherwise a DELETE intent for
                    // the item's uri goes to the cache service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void showOptionsDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener that branches on which; back or outside touch
        // calls the cancel listener, so every way out either proceeds or clears the pending
        // request.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound requires mounted external storage, a valid track, a non-streaming item
        // and, for ringtones, telephony. The work is done by SetRingtoneService with the item, the
        // playlist folder and the type; its outcome returns as a broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Streaming
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            // Ringtone on WiFi device
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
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
        else
        {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName()
    {
    	// Always "radio_event".
    	String result = "Radio".toLowerCase() + "_event";
    	return result;
    }

    private String getRingtoneTypeName(int type)
    {
        String result = "";
        switch(type)
        {
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        default:
            // Callers in this class pass only the three RingtoneManager types, so the throw marks
            // a caller outside that rule.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The playlist's index moves even when nothing can be played.
            playlist.setCurrentIndex(index);
        }

        // Needs an adapter from refreshAdapter; without one, or without a service, nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem record = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((record != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds the same list in any state, whether playing, paused or
        // stopped.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName)
    {
        // A null or empty name or a missing cache service counts as no file; otherwise the path
        // from getCachePath is checked on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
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

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so a second message replaces the first instead of queueing
            // behind it.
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

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set shuffle mode in playlist and audio service in case the latter
        // currently overrides the former.
        if (playlist != null)
        {
            // The mode is set on the activity's list and on the service's list, which may be
            // separate objects, and stored under PLAYLIST_MODE, where getPlaylistMode reads it
            // first.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If supplied, display a message indicating whether shuffle mode is
        // now on or off
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Repeat mode goes to the service and the playlist and is stored under REPEAT_MODE, which
        // PlaylistManagerReceiver applies to every newly loaded list.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If supplied, display a message indicating whether repeat mode is
        // now off, single-track, or all-track
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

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

    // Brings the given playlist in line with the audio service's playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list equals this activity's list, index alignment is skipped
                // and only the state is copied.
                if (!servicePlaylist.equals((Object) playlist))
                {
                    // A service holding a different list is left alone, and the new list is not
                    // handed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Prefer the service list's own current index while it still points at the
                    // service's current item. Otherwise search the new list by item, then by uri.
                    // For example, if the current item now sits at index 6 of the new list, the
                    // new list's current index becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An unmatched index (-1) leaves the new list's existing current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so the new list is handed over in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receives the playlist manager's broadcasts about loading, expanding and saving the playlist.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so it compares the service's list with the
                // old playlist. For example, a service with no list, or holding the same list,
                // gives true.
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every loaded list gets the stored repeat mode and the shuffle mode from
                // getPlaylistMode, whatever modes were stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio111180_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // refreshAdapter may itself start playback, through the pending track or
                    // initialPlay, before the loaded list is saved back.
                    refreshAdapter();
                    savePlaylist();

                    // autoPlay is true if audio service has a playlist and it matches
                    // this playlist (or the audio service has no playlist)
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the hand-off, the controls and the paused blink reflect the service's
                    // state for the new list.
                    updatePlaybackUi();

                    // If paused, start blinking the current time view
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else
            if ("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else
            if ("com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio111180_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save follows, because the expand request asked the manager to save after
                    // expanding.
                    syncWithServicePlaylist(playlist);

                    // Update adapter with the new playlist.
                    refreshAdapter();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshProgress();
            }
            else
            if (!"com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.washingtonusa.Radio111180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // The STATUS extra must name a PlaylistStatus, since valueOf throws otherwise.
                    // Only a failed expansion changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private void refreshAdapter()
    {
        // Return if recycler view is not available.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist, so the list
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio111180);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the scroll position saved by savePreferences, defaulting to the top.
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Unlike onServiceConnected, a pending track here starts only if the service is
            // stopped, or paused on another list, but it is cleared in every case. Example:
            // service playing another list, so nothing starts and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Once the first decision has been made, later refreshes never start playback.
                if (!initialPlay)
                {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            initialPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, separate from the activity's own getPreferences file, holding
        // the repeat and shuffle modes.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        // Defaults to OFF when nothing is stored; a stored name must match a RepeatMode, or
        // valueOf throws.
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Order: the stored preference, then the playlist's mode, then the service's, then
        // SEQUENTIAL. Example: nothing stored, no playlist, service in SHUFFLE gives SHUFFLE.
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Reconciles cache records for every track with the files on disk and with the service's
     * playback, off the main thread. The activity field must be set before execute. The Boolean
     * result says whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio111180 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set track cache status based on whether file exists.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // storageAvailable decides whether a downloaded file keeps its downloaded mark.
                // downloadMode decides whether queued downloads start.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadMode = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, comparison is made against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Set cache state based on whether file exists.
                            if (activity.audioCacheService.isTracked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    // A record marked downloaded keeps the mark only when storageAvailable
                                    // is true and its file exists. Otherwise the mark is cleared.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Handle queued downloads.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start only when NetworkUtils allows
                                // downloading, and only for downloadable, non-streaming items.
                                if (downloadMode && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistPlaying || !isCurrentItem))
                                {
                                    // Update state, e.g. due to change in current track
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Set cache state based on playing status.  This happens even if
                            // track is not in cache service.
                            if (isPlaylistPlaying && isCurrentItem)
                            {
                                // The current item's state follows the service: playing and
                                // streaming gives STREAMING, playing gives PLAYING, paused gives
                                // PAUSED. Any other service state leaves the record unchanged
                                // through continue.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, newState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run, with no queued downloads or
                    // playback states. Example: a record flagged downloaded whose file is gone
                    // loses the flag and counts as a change.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean changed = (Boolean) value;
            // Even after a change, a cancelled task or a missing list view leaves the rows as they
            // are.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // A null url is never new; any other url is new unless it equals lastBadHtml.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void applyThemeColor(int themeColor)
    {
        // -1 means take the toolbar theme's text colour; if the theme attribute has no resource,
        // the current themeColor stays. The accent starts equal to it and is replaced by the
        // theme's secondary colour when the resource exists.
        if (themeColor == -1)
        {
            int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resource != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;

        int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resource != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resource), this.themeColor);
        }

        // The play, pause and stop icons are tinted and the title and time texts coloured with
        // themeColor; missing views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int c1, int c2)
    {
        // A first colour of -1 leaves the controls' background unchanged. The second goes to
        // applyThemeColor, where -1 again means use the theme's colour.
        if (c1 != -1)
        {
            toolbarColor = c1;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(c2);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case DIALOG_TRACK_INFO:
            // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset; OK or cancel clears showingTrackInfo, so a closed dialog is
            // not reopened after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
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
        case DIALOG_GET_TRACK_INFO:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling a running lookup stops the task, forgets the item and removes the
                    // dialog, so the next showDialog builds it afresh. With no task, cancelling
                    // only dismisses it.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    // Fills the track info fields from the item and its stream statistics.
    private void setTrackInfo(AudioItem item, ShoutcastStats results)
    {
        // The empty statistics object is recognised by reference. With a song title, the track
        // title is followed by two line separators and the song title. Artist, album and year are
        // always cleared here.
        if ((results != null) && (results != ShoutcastStats.empty()))
        {
        	String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (results.getSongTitle().length() > 0) ?
            							item.title + lineSeparator +
            							lineSeparator + results.getSongTitle() :
            							item.title;

            // Five lines: online status (status other than 0 means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, results.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, results.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, results.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStats results)
    {
        // Called from task callbacks, so the task references are cleared at once and the dialog
        // work is posted to the main-thread handler: the progress dialog goes, the fields are
        // filled, the scroll resets, and the info dialog appears.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, results);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
    void resetTrackInfo() { trackInfoTask = null; trackInfoItem = null; }
    void refreshTrackInfo() { trackInfoScrollY = 0; }
    void clearTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_GET_TRACK_INFO:
            // Chooses the lookup by item kind: a live stream with a new url gets a
            // stream-statistics task; a stream whose url equals lastBadHtml shows the dialog at
            // once with empty statistics; an asset is read from the APK; anything else is fetched
            // remotely by uri. With no item, as after a recreation with nothing pending, the
            // progress dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastStats results)
                            {
                                showTrackInfo(item, results);
                            }
                            public void onError(String url, int errorCode) {}
                        };

                        StreamInfoTask task = new StreamInfoTask(new Radio111180$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback callback = new Radio111180$16(this, item);
                StreamInfoTask.Listener statsCallback = new StreamInfoTask.Listener()
                {
                    @Override
                    public void onResult(ShoutcastStats results)
                    {
                        showTrackInfo(item, results);
                    }
                    public void onError(String url, int errorCode) {}
                };

                // Assets live under the playlist folder, or the default folder when there is no
                // playlist. For example, folder "F" and uri "a.mp3" give "F/a.mp3"; an empty
                // folder leaves the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String path = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder
                                : "Radio111180/radio_playlist_482854_504518_111180";
                        if ((audioFolder != null) && !"".equals(audioFolder))
                        {
                            path = audioFolder + "/" + path;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch clears the lookup and shows the dialog with empty statistics.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfo(item, ShoutcastStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
            break;
        case DIALOG_TRACK_INFO:
            // Fills the dialog only while showingTrackInfo is set. An empty title shows the
            // track_has_no_title text. Each other section's heading, divider and text are shown
            // together when the value is non-empty and hidden with GONE otherwise.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && (trackInfoArtist.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && (trackInfoYear.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && (trackInfoDescription.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved offset is applied after layout by posting to the scroll
                            // view; this happens only when a description exists, so without one
                            // the dialog opens at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        }
    }
}
