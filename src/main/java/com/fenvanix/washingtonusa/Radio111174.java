/*
 * Runs a radio screen that lists a playlist of stations or tracks, plays them through a bound
 * AudioService and shows that service's state in the controls and the list rows. The playlist is
 * built straight from resource arrays. When it is expandable, it comes instead from the playlist
 * manager service through LOAD, EXPAND and SAVE intents; a local broadcast announces the result,
 * which is then read from the manager's static current playlist. onStart binds the player service
 * and registers three local broadcast receivers, and onStop saves the playlist, cancels background
 * work, unbinds and unregisters them, so the binding and the receivers are live only between those
 * two calls. The row context menu leads to track info dialogs, setting a track as a system sound
 * behind two permission steps, sharing and cache operations. In that menu the group id carries the
 * action and the item id carries the playlist index.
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
 * Implements the click, context menu and item click listeners itself, so the control buttons and
 * the PlaylistAdapter rows all call back into this one instance and share its playlist and service
 * fields.
 */
public class Radio111174 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the "material" key whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private static boolean defaultFlag = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it is
     * true only between a retain request and the next pause.
     */
    private boolean configRetained;
    /**
     * True only for a fresh creation that did not come from a notification; the service connection
     * or updateTrackList consumes it once and may start track 0, then clears it so later
     * reconnects do not start playback again.
     */
    private boolean autoplayPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved under
     * "StatusText", and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Looked up lazily by setCurrentTimeText; it is also the view that the progress updater and
     * blinker post to or toggle.
     */
    private TextView currentTimeView;
    /**
     * Lazily looked up by setTrackTitle; onStop and playTrack set it to null, and
     * refreshNowPlayingUi then rewrites the title from the service, because it does so only while
     * this is null.
     */
    private TextView trackTitleView;
    /**
     * Flipped on every blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread's looper; the track info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    /**
     * Local broadcasts stay inside this app process; the receivers below are registered and
     * unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means that receiver is registered; onStart registers only when the
     * field is null and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver stateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and,
     * when the player service is known, with the current playback state. doInBackground returns a
     * Boolean that says whether any record was changed, and onPostExecute then refreshes the list
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Dereferenced in doInBackground without a null check, so it has to be assigned before
         * execute is called.
         */
        Radio111174 activity;
        /**
         * Reads playlist, cacheService and audioService from the activity on the background
         * thread. Returns true as soon as any setDownloaded or setStatus call was made, even if a
         * later item leaves its record alone.
         */
        @Override
        protected Object doInBackground(Object... args) {

            // Update the cache status of the audio items in the playlist.
            boolean changed = false;

            // Both the playlist and the cache service are required; without the cache service no
            // record is touched and the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {

                // caching gates whether a file on disk counts as cached at all; autodl gates
                // whether queued downloads may be started from here.
                final boolean caching = NetworkUtils.isCacheAvailable();
                final boolean autodl = NetworkUtils.isDownloadAllowed();

                // With a player service the loop also syncs PLAYING, STREAMING and PAUSED states;
                // the else branch below only checks files.
                if (activity.audioService != null) {

                    // active is true when the service holds this same playlist; otherwise current
                    // is the placeholder from AudioItem.empty(), and found is whatever isSameAs
                    // reports against that placeholder.
                    final boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem current = (active ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount; ++i) {
                        // onStop cancels the task with cancel(true), and the loop checks this
                        // before each item so a cancelled walk stops early and returns what it
                        // changed so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean found = item.isSameAs(current);
                            // If the item is not in the cache service database, just ignore it.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem info = activity.cacheService.getCacheItem(url);
                                // A record flagged as downloaded whose file is gone, whose file
                                // name is empty, or for which caching is unavailable loses its
                                // downloaded flag.
                                if (info.downloaded) {
                                    // The file path comes from getCachePath with the stored file
                                    // name; a null or empty name short-circuits before any File is
                                    // built.
                                    boolean cached = caching && activity.cacheService != null &&
                                            (info.fileName != null && info.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(info.fileName)).exists());
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = caching && activity.cacheService != null &&
                                            (info.fileName != null && info.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(info.fileName)).exists());
                                    if (cached) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the CacheItem fetched above; the download and stop
                                // decisions below use this value.
                                final CacheItem.CacheState state = info.state;
                                // A queued item is downloaded only when automatic downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (autodl && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!active || !found) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current item keeps the status set
                            // above.
                            if (active && found) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file checks run, so playback states in the
                    // cache records are left as they are.
                    final int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem info = activity.cacheService.getCacheItem(url);
                                // If the file is no longer there, update its status in the cache service.
                                if (info.downloaded) {
                                    boolean cached = caching && activity.cacheService != null &&
                                            (info.fileName != null && info.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(info.fileName)).exists());
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = caching && activity.cacheService != null &&
                                            (info.fileName != null && info.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(info.fileName)).exists());
                                    if (cached) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is refreshed only when the task was not cancelled
         * and the result is a Boolean true.
         */
        @Override
        protected void onPostExecute(Object result) {
            final boolean done = (result instanceof Boolean);
            final boolean changed = done && ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged rebinds every row, so each row picks up the cache
                        // states written in doInBackground.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 means no request is pending. Otherwise it holds the sound type (1 ringtone, 2
     * notification, 3 alarm), which requestSetTrackAsSound also uses as the permission request
     * code, so onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a permission answer; it is set and cleared together
     * with pendingPermissionType.
     */
    private int pendingPermissionIndex = -1;

    /**
     * -1 means not yet set; onCreate fills it from the app's accent color, and the share actions
     * pass it to AppInfo.getAppName.
     */
    int defaultColor = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * The shown playlist; it can be replaced by the service's own instance in onServiceConnected
     * or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * A single Toast that showToast reuses, so a new message replaces the text of the one on
     * screen instead of queueing.
     */
    private Toast toast = null;

    /**
     * Set from the toolbar swatch and used as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Starting value, replaced by applyThemeColors as soon as onCreate runs it.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyThemeColors from the theme's secondary color for textColor.
     */
    private int activeTextColor = -536870913;
    /**
     * Set by playerConnection when the bind completes and set to null in onDestroy; every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding statusInfo;
    /**
     * serviceBound becomes true when the connection arrives; serviceStarted becomes true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind still in progress is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries the row context menu offers and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item sits in the app bar with its icon; when false it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;

    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshSpinning records that
     * progress should start once that item exists, because the menu may be built after expansion
     * has begun.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    /**
     * The running cache sync task, if any; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none. It
     * is consumed once by the service connection or updateTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Also read from the service connection and the receivers, which assume onCreate has already
     * set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared navigation helper with the "material" key whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, restored
     * state is read before the playlist path is chosen, and the playlist path depends on whether
     * the manager service is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111174_activity_title);

        // Swaps the stub for the radio controls layout; setInflatedId(-1) lets the inflated root
        // keep its own id, and the stub is hidden if inflation returns null.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout; only the ones found get this activity as their
        // click listener.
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

        // Becomes true when a track info fetch was in progress before recreation; it forces the
        // playlist load to use a max age of 0.
        boolean skipPlaylistCheck = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list keeps a fixed size, so changes to its contents do not trigger a new measure of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }
        // These keys must match the ones written in onSaveInstanceState exactly; a key renamed on
        // only one side silently restores null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            skipPlaylistCheck = (pendingTrack != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line only when text was saved, so a fresh title view is not
            // overwritten with null.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean newIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification counts as returning to playback that is already
            // going, so autoplay is suppressed.
            newIntent = intent.getBooleanExtra("fromNotification", false);
        }

        autoplayPending = (savedInstanceState == null && !newIntent);

        // When the manager service is not loading, this screen decides the source itself;
        // otherwise it waits for the manager's broadcast and only restores the refresh state.
        if (!Radio111174_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio111174_track_types, R.array.Radio111174_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 when the info dialog is showing or a fetch was pending, otherwise
                // 86400000 ms, which is 24 hours; a saved playlist older than that counts as stale
                // for the manager.
                long maxAge = (showingTrackInfo || skipPlaylistCheck ? 0 : 86400000L);
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable path: the playlist is built straight from the file, title,
                // description and type arrays, with the stored shuffle mode, repeat off and the
                // class name as id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio111174/radio_playlist_482854_504518_111174";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio111174_track_files,
                        R.array.Radio111174_track_titles,
                        R.array.Radio111174_track_descriptions,
                        R.array.Radio111174_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        }
        else {
            // The manager is already working: on a fresh start, expandability is computed again so
            // the refresh item shows, and the spinner is kept while it is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio111174_track_types, R.array.Radio111174_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio111174_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist state on every pause, so updateTrackList can
        // scroll back after recreation.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only an expandable playlist reacts on restart. EXPANDED status triggers a fresh expansion
     * and returns, SAVED reloads with a 24-hour max age, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio111174_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the settings permission is now
     * granted and a request is pending, the storage step runs next; if it is not granted, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSetTrackAsSound(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service is bound, a playlist exists and the playlist reports the
     * service's playlist as the same one.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only while
     * trackTitleView is null, and a position of -1 shows "0:00". The progress updater is removed
     * before being posted again, so only one one-second chain runs.
     */
    private void refreshNowPlayingUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The share item is either pinned to the app bar with its icon or removed. The refresh item is
     * kept only when refreshNeeded is set, and a spinner that was requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // And optionally a share button in the app bar.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class call receives the inflater and the menu together with false; its result
        // is what this method returns.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad load, the content ad is loaded again into the same
        // layout slot.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Repeat items need a playlist, while shuffle items apply even without one. Stop goes to the
     * service as an intent, and refresh saves the scroll state before asking the manager to
     * expand. Anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    // A null message makes setRepeatMode skip the toast, so choosing a repeat mode
                    // from the menu is silent.
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and class, so the running
                    // service gets it as a start command.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                // Saves the scroll position first, so the list returns to it when the expanded
                // playlist arrives and updateTrackList scrolls.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text from the service: "listening_to" with the now-playing text, unless it is
            // empty or equals no_track, plus a space and the uri when the item has a shareable
            // one. Without a service track, the playlist's current item goes through
            // buildNowPlayingText. With neither, the app name is shared.
            case R.id.share: {
                String status = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !(currentTrackTitle.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    status = buildNowPlayingText(item2);
                }
                if (status.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultColor);
                    status = getString(R.string.listening_to, appName);
                }
                // Sends plain text through ACTION_SEND, so any app that accepts shared text can
                // receive it.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order: the playback mode is read, the player service is bound if needed, the receivers are
     * registered, and the UI is refreshed. The refresh does nothing until onServiceConnected runs
     * it again with a bound service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // serviceStarted is set before the connection arrives, so a second onStart during a
        // pending bind does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 is the value this screen sets on the service and in every play intent
            // it builds.
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver handles the five service broadcasts: state, now-playing text, position,
        // track change and error.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts for
        // this screen's playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshNowPlayingUi();
    }
    /**
     * Undoes onStart in reverse: it saves, cancels the cache task, unbinds, unregisters the
     * receivers, stops the progress updater, drops the cached views and collapses the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is loading or expanding.
        if (playlistExpandable && !Radio111174_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was requested even if the connection never arrived, then resets both
        // flags so onStart can bind again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater stops here; refreshNowPlayingUi starts it again in onStart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these views forces the next refreshNowPlayingUi to rewrite the title and lets
        // the Stopped handler look the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch and clears the pending track, so no result can open a
     * dialog on a dying activity; then it stops the blinker and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 means the swatch gave no color, so the control bar keeps its current
     * background; the foreground value goes to applyThemeColors, where -1 again means the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Dialog 2 shows the track details from the audio_track_info layout, and both OK and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch and removes itself, so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog, rather than dismiss, drops the dialog entirely, so the
                            // next showDialog(3) builds it again and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 fills its fields from the track info strings. Dialog 3 starts the fetch, whose
     * callbacks later close dialog 3 and open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are filled only while showingTrackInfo is true and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is shown only when its string is non-empty; otherwise its
                // heading, divider and text are all set to GONE, so no empty labels remain.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the multi-line stream statistics that showTrackInfoDialog
                // builds for live streams; it is empty for other tracks.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; it uses
                        // the offset saved in onSaveInstanceState, which the callbacks reset to 0
                        // for new results.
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
        else if (id == 3) {
            // Start loading the track info of the pending item; the info dialog is shown when done.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams fetch statistics only when the URL is not the last one that failed;
                // for that URL the dialog opens at once with empty statistics.
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            public void onError(String url, int errorCode) {}

                            @Override
                            public void onResult(ShoutcastStats stats) {
                                showTrackInfoDialog(track, stats);
                            }

                        };

                        // TrackMetadataCallback forwards a result to showTrackInfoDialog and
                        // records the URL on certain error codes, which makes isNewUrl refuse it
                        // next time.
                        trackInfoTask = new StreamInfoTask(new TrackMetadataCallback(this, track));
                        trackInfoTask.execute(track.uri);
                    }
                    else {
                        showTrackInfoDialog(track, ShoutcastStats.empty());
                    }
                }
                else {
                    // For files, the title, artist, album and year come back through
                    // TrackInfoLoadedCallback; assets and remote URLs use different tasks that
                    // report to the same callback.
                    pendingTrack = track;
                    TrackInfoCallback remoteListener = new TrackInfoLoadedCallback(this, track);
                    TrackInfoCallback tagListener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (null == handler) {
                                return;
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);

                                    if (metadata == null) {
                                        trackTitle = track.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = track.description;
                                    } else {
                                        if (metadata.title != null && metadata.title.length() > 0) {
                                            trackTitle = metadata.title;
                                        } else {
                                            trackTitle = track.title;
                                        }
                                        if (metadata.album != null && metadata.album.length() > 0) {
                                            trackAlbum = metadata.album;
                                        } else {
                                            trackAlbum = "";
                                        }
                                        if (metadata.artist != null && metadata.artist.length() > 0) {
                                            trackArtist = metadata.artist;
                                        } else {
                                            trackArtist = "";
                                        }
                                        if (metadata.year != null && metadata.year.length() > 0) {
                                            trackYear = metadata.year;
                                        } else {
                                            trackYear = "";
                                        }
                                        trackShoutcast = "";
                                        String description = track.description;
                                        if (description != null && description.length() > 0) {
                                            trackDescription = description;
                                        } else {
                                            trackDescription = "";
                                        }
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }

                    };
                    // Asset paths are relative to the playlist folder, so the folder is prefixed
                    // unless it is null or empty. While the playlist still loads, the
                    // expander's folder is used.
                    if (track.isAsset()) {
                        // trackInfoTask is set before the file is opened, so a cancel from the
                        // progress dialog can reach the task.
                        AssetInfoTask task = new AssetInfoTask(remoteListener);
                        trackInfoTask = task;
                        try {
                            String assetUri = track.uri;
                            // While the playlist is still loading, the same folder name that
                            // onCreate and expandPlaylist give the builder is used.
                            String folder = playlist != null ? playlist.folder : "Radio111174/radio_playlist_482854_504518_111174";
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example a compressed asset.
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the dialog still opens, showing only the item's own title
                            // and description, so the user is not left on the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackTitle = track.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = track.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    }
                    else {
                        // Remote tracks are read from their URI by RemoteInfoTask, with the same
                        // callback as assets.
                        RemoteInfoTask task = new RemoteInfoTask(remoteListener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else {
                // Without a pending track, for example after recreation lost it, the progress
                // dialog is replaced by an empty info dialog.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);

                            trackTitle = "";
                            trackAlbum = "";
                            trackArtist = "";
                            trackYear = "";
                            trackShoutcast = "";
                            trackDescription = "";

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    });
                }
            }
        }
    }

    /**
     * The keys written here are read back in onCreate. The scroll offset is taken from the live
     * dialog only while it is showing; otherwise no offset is written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is written only when a fetch is running, and onCreate treats its
        // presence as a sign to skip the playlist age check.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by requestSetTrackAsSound. The track is
     * set only when the first result is a grant, and the pending request is cleared in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Links the bound AudioService to this screen and decides which playlist object both sides
     * share; it then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference.get(); a null result leaves
            // audioService null, and the playlist steps below are then skipped.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs now that a service exists, because the same call in onStart found none.
            refreshNowPlayingUi();
            // A service paused on this playlist gets the blinking time label at once, without
            // waiting for a state broadcast.
            if (audioService != null && isServicePlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // without auto start, so nothing plays until asked.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance, so the current index and state are shared and the
                    // adapter shows the same object; a different playlist in the service is left
                    // alone.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // An explicit track from the launch intent is played regardless of the service's
                // state, and both autoplay markers are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                } else if (autoplayPending) {
                    // The && binds tighter than ||, so track 0 starts when the service is stopped,
                    // or when it is paused on another playlist. Example: paused on this same
                    // playlist, nothing starts.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoplayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Stores the cache service when bound, switches it to the "audio_cache.dat" file and then
     * loads this screen's own cache file if present; a disconnect clears the bound flag and
     * statusInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio111174_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusInfo = null;
        }

    };

    /**
     * Second permission step: if external storage writing is already granted, the sound is set at
     * once and the pending request cleared. Otherwise the request goes to the system, after a
     * rationale dialog when the platform asks for one, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestSetTrackAsSound(int type, int position) {
        // Ask for storage permission and set the selected track as specified ringtone type
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        } else {
            final boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (show) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // default shares the negative case, so any button other than positive
                            // drops the pending request.
                            switch (whichButton) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingPermissionType serves as the request code, so the
                                    // result handler knows which sound type to set.
                                    ActivityCompat.requestPermissions(Radio111174.this,
                                            new String[]{permission}, pendingPermissionType);
                                    break;
                                }
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }

                    });
            } else {
                // Without a rationale the request goes out directly, with the sound type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
    }

    /**
     * First permission step, used when the app may not change system settings. The positive button
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there; cancel or negative drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Display a dialog with a button to start the permission request and handle action and cancel
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        final String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    }
                }

            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }

            });
    }

    /**
     * Dismissing the dialog with back or a touch outside goes to cancelListener, not to the button
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the playlist cursor and then asks the service to play that index. The adapter must
     * exist and return an item at that position, and the service must be bound, or nothing is
     * sent.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The index travels in the intent as TRACK_INDEX; the service receives the
                // playlist object directly just before.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
                startService(intent);

                // Clears the cached title view, so the next refresh writes the new track's title.
                trackTitleView = null;
                // If the binding was lost, the same play intent is used to bind again, and
                // onServiceConnected refreshes the UI later; otherwise it refreshes now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshNowPlayingUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        int index = position;
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the playlist index in the item id, which
     * is how onContextItemSelected gets both back. Track info needs a real item, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int index = position;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a row entry and goes to the base class; otherwise the group picks
     * the action and the item id is the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group) {
            // The pending track is set before showDialog(3), because onPrepareDialog of that
            // dialog reads it to start the fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound groups check the write-settings permission first; when it is missing, the user
            // is sent to grant it, and the storage step follows in onActivityResult.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            // Share text comes from buildNowPlayingText, or falls back to the app name; a missing
            // playlist or item shows a toast instead of sharing.
            case 4: {
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String status = buildNowPlayingText(item2);
                            if (status.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultColor);
                                status = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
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
                break;
            }
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Two separate request codes from RequestCodes.next() keep the play
                            // PendingIntent and the load PendingIntent from matching each other,
                            // since PendingIntent identity includes the request code.
                            int pendingIntentId = RequestCodes.next();

                            Playlist pl = playlist;
                            String ti = item2.title;

                            // The play intent carries the index, player type, playlist id, manager
                            // action prefix and title, plus a PendingIntent that reloads the saved
                            // playlist. With these, the service can start the track after the
                            // download even if this screen is gone.
                            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null,
                                    this, AudioService.class);

                            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio111174_PlaylistManager.getActionPrefix());
                            if (ti != null && !ti.isEmpty()) {
                                intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", ti);
                            }

                            Intent loadIntent = Radio111174_PlaylistManager.createLoadIntent(this, "Radio111174_playlist.json");
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playAudioIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (playAudioIntent != null) {
                                // A bound cache service downloads directly; otherwise the DOWNLOAD
                                // intent starts the cache service with autoplay on and the play
                                // PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, playAudioIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playAudioIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download in the background
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A bound cache service starts the download itself; otherwise the
                            // DOWNLOAD intent goes out with AUTOPLAY false, so the file is only
                            // stored.
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 19: {
                // Remove download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // Deletion goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset playback progress
                boolean reset = false;
                // For the service's current track, playback is stopped before its saved progress
                // is set to 0; for any other row only the progress is reset, which needs the cache
                // service. The list is refreshed when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            }
            // Groups not handled here, including 5, go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Publishes a track-less playlist shell with the same folder, id and modes as the manager's
     * current playlist, then asks the manager to rebuild it from the resource arrays and save it.
     * The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent0 = new Intent("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111174_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111174/radio_playlist_482854_504518_111174";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist pl = builder.build();
        Radio111174_PlaylistManager.setCurrentPlaylist(pl);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111174_track_files);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111174_track_titles);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111174_track_descriptions);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111174_track_types);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111174_playlist.json");
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent0);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file. A file older than maxAge milliseconds is
     * treated as missing; with maxAge 0 any saved file counts as stale. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent0 = new Intent("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.LOAD", null,
                this, Radio111174_PlaylistManager.class);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111174_playlist.json");
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent0);
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent0 = new Intent("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.action.SAVE", null,
                this, Radio111174_PlaylistManager.class);
        intent0.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111174_playlist.json");
        Radio111174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent0);
    }

    /**
     * Keeps the service's current track and state when a new playlist object arrives. If the
     * service holds a different playlist, nothing changes. If it holds this screen's own object,
     * the index is kept as is. Otherwise the index is checked and, if stale, looked up again by
     * item and then by URI. Example: the current item moved from index 3 to 5, so 5 is set.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // Keep the current track and player state of the service playlist in the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when the item there matches the service's
                    // current item; a mismatch or -1 triggers the search.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search gives -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist is handed to the service even when the service had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the adapter on first use and only swaps the playlist later, then scrolls to the row
     * saved by savePlaybackState. After that it runs the same autoplay decision as the service
     * connection, but only when the service is already bound.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            // The activity itself is passed in as the adapter's context and as its context menu
            // and item click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111174));
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||: the requested track plays when the service is
                // stopped, or paused on another playlist. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoplayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoplayPending = false;
        }
    }

    /**
     * Repeat and shuffle choices are stored in this named file under "REPEAT_MODE" and
     * "PLAYLIST_MODE".
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * while it plays this playlist, and otherwise just move the local cursor. The shuffle and
     * repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before play, with the playlist's current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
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
            if (isServicePlayingPlaylist()) {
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
            if (isServicePlayingPlaylist()) {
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
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF; a missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
    protected void onUserLeaveHint() {
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the shown one and keeps
     * the stored repeat mode and the current shuffle mode, a not-loaded reply starts an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final AudioService service = audioService;
                // sync is computed before the playlist is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also syncs.
                boolean sync = (service != null) && (
                        service.getPlaylist() == null ||
                        service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                // Read before the replacement, so a shuffle mode that was never stored falls back
                // to the old playlist's value.
                Playlist.ShuffleMode shMode = getShuffleMode();
                Playlist pl = Radio111174_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Loaded and expanded playlists get the stored repeat mode and the current
                    // shuffle mode.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shMode;
                    updatePlaylist(playlist);
                    updateTrackList();
                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlayingUi();
                    // A service paused on this playlist gets the blinking time label right away.
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinker.start();
                    }
                }
            }
            else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final AudioService service = audioService;
                // Same as the loaded case, except that nothing is saved here; the expand request
                // already asked the manager to save after expanding.
                boolean sync = (service != null) && (
                        service.getPlaylist() == null ||
                        service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shMode = getShuffleMode();
                Playlist pl = Radio111174_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shMode;
                    updatePlaylist(playlist);
                    updateTrackList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NO-OP
            }
            else if ("com.fenvanix.washingtonusa.Radio111174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is turned back into a PlaylistStatus with valueOf; a name
                    // that is not a constant would throw.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:{
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reflects service broadcasts in the controls and in the list, but only while the service
     * plays this playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    // Preparing shows the new title and the pause button, stops the blinker, and
                    // resets the seek bar and time to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time label; the other states stop it and make
                        // the label visible again.
                        blinker.start();
                        break;
                    }
                    case Playing: {
                        // Playing restarts the one-second progress updater through
                        // refreshNowPlayingUi.
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again here because onStop cleared the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title line is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change rebinds all rows, so the row icons follow the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0; the time label is updated even when there is no
                // seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, text other than no_track is blanked,
                // so a stopped service does not show a stale title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages from the service replace the title line; an error without a
                    // message is ignored.
                    setTrackTitle(errorMessage);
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
            if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Fills the track info fields from stream statistics and opens dialog 2 on the main-thread
     * handler. It also clears the pending fetch.
     */
    // The track info callbacks clear the pending lookup and reset the scroll.
    void clearTrackInfo() { trackInfoTask = null; pendingTrack = null; }
    /**
     * Only resets the saved scroll offset, so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() { trackInfoScrollY = 0; }

    /**
     * Clears the pending fetch and posts to the handler, which closes the progress dialog, fills
     * the fields and opens dialog 2. A null handler means nothing is shown.
     */
    void showTrackInfoDialog(final AudioItem track, final ShoutcastStats metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(3);

                String status;
                // Statistics are used only when metadata is non-null and is not the same reference
                // that empty() returns; otherwise only the item's title and description are shown.
                if (metadata != null && metadata != ShoutcastStats.empty()) {
                    String nl = System.getProperty("line.separator");
                    // A song title is added under the station title after a blank line, for
                    // example "Station", blank line, "Song".
                    if (metadata.getSongTitle().length() > 0) {
                        trackTitle = track.title + nl + nl + metadata.getSongTitle();
                    } else {
                        trackTitle = track.title;
                    }
                    // status is non-zero for online. Then come lines for current and unique
                    // listeners, peak listeners, maximum listeners and bitrate, each on its own
                    // line.
                    status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    status += nl + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                    status += nl + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                    status += nl + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                    status += nl + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                } else {
                    trackTitle = track.title;
                    status = "";
                }
                // The statistics text goes to the stream field; artist, album and year are
                // cleared, because streams report none.
                trackShoutcast = status;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = track.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(track.uri);
            }

        });
    }

    /**
     * Builds share text of the form "title (album, artist, year) url", omitting empty parts. The
     * result goes through listening_to, or is "" when there is nothing to describe.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band", no album or year, and a shareable uri gives "Song
        // (Band) " followed by the uri, wrapped in the listening_to text.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present, and parts are separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String titlePlus = title + " (";
                    if (hasAlbum) {
                        titlePlus += album;
                        if (hasArtist) {
                            titlePlus += ", " + artist;
                        }
                        if (hasYear) {
                            titlePlus += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            titlePlus += artist;
                            if (hasYear) {
                                titlePlus += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            titlePlus += year;
                        }
                    }
                    titlePlus += ")";
                    title = titlePlus;
                }
                boolean hasUrl = item.hasShareableUri();
                if (hasUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                String url =  item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Without a title the URL is used. Without either, the result is "".
        String status = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return status;
    }

    /**
     * Each tick shows or hides the time label in turn. It starts when playback pauses and stops on
     * preparing, playing, stopped and in onDestroy; with no time view it does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service position and reposts itself one second later while the service is playing,
     * so the chain ends by itself when playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the chain reposts on the seek bar, otherwise on the time view;
                // onStop removes it from both views for that reason.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Looks the view up only when needed; if the layout has no time view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, and, with a
     * playlist, its player state name and current index in the activity's private preferences.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * A stored name is turned back with valueOf, which throws if it is not a constant of
     * RepeatMode; no stored value means OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = getAppPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence is the stored preference, then the shown playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it, so the next loaded or
     * expanded playlist gets it too; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the shown playlist and the service's playlist object, which may be the
     * same instance, and stores it for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are skipped; otherwise one Toast is reused, so quick toggles replace its text
     * instead of stacking.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True while dialog 2 is meant to be on screen; it is saved across recreation, and the dialog
     * buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched, saved as a parcelable; the callbacks set it to null
     * when the fetch ends.
     */
    AudioItem pendingTrack;
    /**
     * Written by TrackMetadataCallback on certain errors; volatile so a write on one thread is
     * seen by reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * The running info task; onDestroy and the progress dialog's cancel stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the description area; saved on recreation and reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;

    /**
     * A null URL is never new. Any other URL is new unless it equals the last one that failed.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * With the refresh item present, the action view expands now and no spinner stays pending.
     * Without it, refreshSpinning is set so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshProgress() {
        boolean startNow = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startNow = false;
        }
        refreshSpinning = startNow;
    }

    /**
     * Collapses the action view if the item exists and clears the pending flag, so a later menu
     * build does not start it again.
     */
    void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Restored from saved state and computed from the track arrays; it decides whether onStop
     * saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int id;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
        }
        return getString(id);
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for ringtones, that the device has phone service, showing a toast for each
     * failure. Then SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            int index = position;
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent0 = new Intent(this, SetRingtoneService.class);
                intent0.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                intent0.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent0.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent0);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The textColor parameter shadows the field. -1 takes the toolbar theme's text color, or keeps
     * the previous field value when no theme is found; the secondary color is derived from the
     * result. Play, pause and stop are tinted, and the title and time texts are colored with it.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        activeTextColor = this.textColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView iv;
        int resid = R.id.play;
        iv = (ImageView)findViewById(resid);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        resid = R.id.pause;
        iv = (ImageView)findViewById(resid);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        resid = R.id.track_title;
        tv = (TextView)findViewById(resid);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        resid = R.id.time_current;
        tv = (TextView)findViewById(resid);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        resid = R.id.stop;
        iv = (ImageView)findViewById(resid);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service plays this playlist; play
     * and pause always get opposite visibility.
     */
    private void updatePlayPauseButtons(boolean asPlaying) {
        boolean playing;
        playing = asPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

/**
 * A static nested callback that holds the activity and item explicitly. It closes the progress
 * dialog, clears the pending fetch, fills the fields and opens dialog 2. The title comes from the
 * item, and with no info the artist, album and year are blank.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio111174 radio;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio111174 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.stopRefreshProgress();
		radio.showDialog(2);
	}
}

/**
 * Forwards stream statistics to showTrackInfoDialog. For the two listed error codes the URL is
 * recorded in lastFailedUrl, so isNewUrl skips it next time; other codes change nothing.
 */
static final class TrackMetadataCallback implements StreamInfoTask.Listener {
	final Radio111174 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio111174 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override public final void onResult(ShoutcastStats result) {
		radio.showTrackInfoDialog(item, result);
	}
	@Override public final void onError(String url,
										   int status) {
		switch (status) {
			case -3:
			case -1:
				radio.lastFailedUrl = url;
				break;
			default:
				break;
		}
	}
}
}
