/*
 * Runs a radio playlist screen: it builds or fetches a track list, shows it in a RecyclerView, and
 * sends play, pause, stop and skip commands to AudioService as intents. The playlist comes from
 * one of two places. It is built locally from resource arrays, or it is loaded or expanded by
 * Radio111197_PlaylistManager, which hands the result back through a static slot plus a local
 * broadcast. PlaylistManagerReceiver then installs it in the adapter and pushes it into the bound
 * service. Shared state is the playlist field, the bound audioService, and the pending* fields
 * that link the context menu, permission prompts and track-info dialogs. onStart binds the service
 * and registers three local receivers; onStop saves the playlist, unbinds and unregisters them, so
 * each start is matched by one stop.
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
 * Acts as its own click, row-click and row-context-menu listener, so the PlaylistAdapter created
 * in setupAdapter reports every row event back into this class.
 */
public class Radio111197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog API: showDialog with one of these ids reaches
     * onCreateDialog once and then onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a sound request that was put on hold.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /***** functionality *****/

    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
     * string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; nearly every use is guarded
     * by a null check because the binder may not have connected yet.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service binds; the context-menu download actions fall
     * back to sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Body of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog to
     * fill fields and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog; they are written to the bundle on save and read back
     * in onCreate, so an open dialog comes back with the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; onPrepareDialog reads it
     * to start the lookup, and a non-null value restored in onCreate counts as a track-info dialog
     * being open.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by needsRefresh against a stream uri; a uri equal to this value skips the stream
     * stats query. Marked volatile because it can be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or setupAdapter to see both playlist and service uses it and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null when the menu has
     * not been created or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that began before the menu existed, so onCreateOptionsMenu can start the
     * indicator once the item is available.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it is saved across configuration changes.
     */
    boolean showingTrackInfo;
    /***** playlist *****/

    private Playlist playlist;
    private CacheBinding cacheListHelper;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /***** UI *****/
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One reused Toast, so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * -1 means not yet resolved; onCreate then fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * ARGB white at 0xdf alpha, used until applyTheme replaces it with the toolbar theme's text
     * color.
     */
    private int textColor = 0xdfffffff;
    private int textTintColor = 0xdfffffff;

    /***** misc data *****/

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so that a
     * second onStart or playTrack does not bind again while the first bind is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching cases in onContextItemSelected fall through.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconShown = true;
    /**
     * Current blink phase; the blink timer flips it on each tick and uses it to choose the next
     * visibility.
     */
    private boolean timeHidden = false;

    /***** playback broadcast receiver *****/

    private AudioServiceReceiver playbackReceiver;

    /***** handler stuff for updating visuals *****/

    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /***** set ringtone/alarm/notification sound stuff *****/

    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /***** various initial state stuff *****/

    private int autoPlayTrack = -1;

    /******* audio service connection *****/

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service hands back a binder holding a reference to itself; the reference may
            // yield null, which is why audioService is checked before use below.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // The connection can arrive after onStart's own updateNowPlaying, so the title, time
            // and buttons are refreshed again now that the service can be queried.
            updateNowPlaying();
            // A connection made while our list is paused in the service resumes the blinking time
            // display.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                // Decides which playlist both sides share. If the service holds a non-empty list
                // that isSamePlaylist matches, the activity adopts the service's instance so both
                // see one current index and state. If the service holds nothing, it receives ours.
                // If it holds a different non-empty list, neither side changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The adapter is pointed at the adopted instance too, or its rows would
                        // keep drawing the now-replaced object.
                        playlist = servicePlaylist;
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
                // A track index from the launch intent takes priority over the plain autostart and
                // consumes both flags, so setupAdapter will not play again later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart)
                {
                    // Autostart plays the first track only when the service is stopped, or when it
                    // is paused on some other playlist; a paused session of this same list is left
                    // alone.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /******* audio cache service connection *****/

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Files are set in this order: changeFile on the shared cache file, then
            // loadIfNotMissing with this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111197_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Dropping the helper along with the flag keeps later code from reaching a service
            // that has gone away.
            cacheListHelper = null;
        }
    };

    /***** toggles the time display while playback is paused *****/

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // timeHidden records the phase that was just applied: true means the view is
                // invisible now, so the next tick shows it again, giving a steady on/off blink.
                timeCurrentView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /***** updates the seek bar and time display once a second while playing *****/

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs once now and then re-posts itself every 1000 ms while the service reports
            // playing; the first check that finds playback stopped ends the chain. A position of
            // -1 means the service has no position, and the time text then shows 0:00.
            if (audioService != null)
            {
                // With a seek bar the tick also moves the bar and posts through it; without one it
                // posts through the time view, so the chain relies on whichever view is present.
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
                        seekBar.postDelayed(Radio111197.this.progressUpdater, 1000L);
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
                    timeCurrentView.postDelayed(Radio111197.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /***** activity lifecycle *****/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores dialog and refresh state from the bundle, then
        // either builds the playlist locally or asks the manager service for it; the playlist for
        // an expandable list only arrives later through PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);
        /***** create local broadcast manager *****/

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111197_activity_title);
        // The controls layout is chosen at run time by pointing the stub at radio_controls; an
        // inflated id of -1 (View.NO_ID) keeps the inflated root's own id instead of renaming it.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            View child = music_controls.inflate();
            if (child == null)
            {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups be skipped when the fields are already set; clicks for
        // all three buttons go to onClick.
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
        // The rest of this class uses recyclerView without a null check in several places, so the
        // audio_main layout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        /***** set up the recycler view *****/

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        /***** get saved state *****/

        boolean wasShowingTrackInfo = false;
        // Each key read here is written by onSaveInstanceState; renaming a key on one side without
        // the other silently loses that value.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info lookup that was in progress counts as an open dialog, which keeps the
            // playlist load below from reusing a cached file.
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            /***** end get saved state *****/
        }

        /***** get launch info *****/

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after a configuration change the bundle
        // state wins and the intent is ignored.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager service is already saving or expanding, no new load or build is
        // started here; the broadcast from that job supplies the playlist.
        boolean expanding = Radio111197_PlaylistManager.isSavingOrExpanding(this);
        if (!expanding)
        {
            /***** create the playlist *****/

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111197_track_types, R.array.Radio111197_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a saved playlist younger than one day is reused
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built on the spot from the four resource
                // arrays, with shuffle from the stored preference and repeat off, and goes
                // straight into the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio111197/radio_playlist_482854_504518_111197";
                Playlist.PlaylistExpander builder1 = builder.addTracks(this,
                        R.array.Radio111197_track_files,
                        R.array.Radio111197_track_titles,
                        R.array.Radio111197_track_descriptions,
                        R.array.Radio111197_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id that identifies this screen's list.
                builder1.id = this.getClass().getName();
                playlist = builder1.build();
                setupAdapter();
            }
        }
        else
        {
            /***** indicate we are refreshing *****/

            if (savedInstanceState == null)
            {
                // After a process start the saved flags are absent, so they are recomputed from
                // the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111197_track_types, R.array.Radio111197_track_files);
            }

            // Shows the busy indicator only for an expansion; a save in progress shows nothing.
            if (Radio111197_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 asks applyTheme for the toolbar theme's default text color; onToolbarSwatchReady
        // later calls it again with a real color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per id by the managed-dialog API; per-showing content is filled in
        // onPrepareDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept in a field because onPrepareDialog and onSaveInstanceState need the same
                // view after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops a later configuration
                                // change from reopening the dialog.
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
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown while an info task runs; cancelling it stops the
                // task and forgets the item.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing makes the next showDialog with this
                            // id build a fresh dialog with a fresh cancel listener.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing. For the info dialog it fills the text; for the progress
        // dialog it starts the background lookup, whose result later replaces this dialog with the
        // info dialog.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string in its place.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream stats, description) has a heading, a
                // divider and a text view; all three are shown when the value is non-empty and
                // hidden with GONE otherwise, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        /***** restore the scroll position of the dialog *****/

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        // Returns early only on the path that shows a description; the final
                        // return ends the other paths.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Dispatches the lookup by item kind: live streams query stream stats, assets read
            // tags from the bundled file, and all other items read tags from their uri.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // needsRefresh is false when the uri is null or equals lastBadHtml; the dialog
                    // then opens straight away with empty stats instead of starting a query.
                    if (needsRefresh(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastStats stats)
                            {
                                showTrackInfo(item, stats);
                            }
                            @Override public void onError(String url, int errorCode) {}
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio111197$15(this, item));
                        // Stored before execute so a cancel of the progress dialog can reach the
                        // task.
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Bundled tracks are opened through the AssetManager; the path joins the playlist
                // folder and the item uri, e.g. folder F and uri a.mp3 give F/a.mp3, and an empty
                // or null folder leaves just a.mp3.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio111197$16(this, item));
                    pendingTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio111197/radio_playlist_482854_504518_111197";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // With no readable file, the dialog still opens using what the item itself
                        // carries. The work is posted so removeDialog and showDialog do not run
                        // inside this prepare call.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    /***** show what the item itself knows about the track *****/

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    populateTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets go to the remote lookup task with their uri.
                RemoteInfoTask urlTask = new RemoteInfoTask(new Radio111197$16(this, item));
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed on the next loop pass rather
            // than left spinning.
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
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareIconShown the share entry becomes an always-visible toolbar icon; otherwise it
        // is taken out of the menu.
        if (shareIconShown)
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
        // The refresh entry exists only for expandable lists. A refresh that started before the
        // menu was built (startRefreshWhenReady) begins its indicator now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument form with this screen's inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Routes by view id, so one listener serves the play, pause and stop buttons and any prev,
        // next, shuffle and repeat controls in the layout.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                /***** we need to set our playlist as the service's
                 * current playlist each time before we play *****/

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Playback is requested through startService with the service's own play action,
                // which carries the current track index (0 when there is no playlist) and player
                // type 3 as extras.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventAction = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop likewise go through startService with the service's action
                // strings and no extras.
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When our list is the service's list, the service moves to the previous track;
            // otherwise only the local cursor moves and the rows are redrawn, with no sound
            // started.
            if (isPlaybackActive())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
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
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Advances with reason MANUAL; how the cursor moves under shuffle or repeat is
                    // left to Playlist.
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
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF, so the first press gives ONE_TRACK;
            // presses cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions (RecyclerView reports -1 for a row that is no longer bound) are
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String eventAction = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group id (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only when the row's item exists; without one the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service, as isPhoneCapable
            // reports.
            if (ringtoneAllowed && isPhoneCapable())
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the playlist position chosen in onCreateItemContextMenu; -1 means no
        // position, and the item is passed to the base class.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled in the else branch at the end; every other group is
            // dispatched by this switch.
            if (groupId != 6)
            {
                switch (groupId)
                {
                    case 1:
                    {
                        /***** ringtone *****/
                        if (ringtoneAllowed)
                        {
                            // When system settings cannot be written, the user is asked first and
                            // onActivityResult resumes the request; otherwise requestSound
                            // continues with the storage permission check.
                            if (canWriteSettings())
                            {
                                requestSound(1, position);
                                return true;
                            }
                            requestWriteSettings(1, position);
                            return true;
                        }
                        break;
                    }

                    case 2:
                    {
                        /***** notification sound *****/
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestSound(2, position);
                                return true;
                            }
                            requestWriteSettings(2, position);
                            return true;
                        }
                        break;
                    }

                    case 3:
                    {
                        /***** alarm sound *****/
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestSound(3, position);
                                return true;
                            }
                            requestWriteSettings(3, position);
                            return true;
                        }
                        break;
                    }

                    case 4:
                    {
                        /***** share *****/
                        if (shareAllowed)
                        {
                            // The share text comes from getListeningText; an empty result falls
                            // back to listening_to with the app name, e.g. an item with neither
                            // title nor uri.
                            Intent sendIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String albumTitle = getListeningText(audioItem);
                                    if (albumTitle.length() == 0)
                                    {
                                        albumTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, albumTitle);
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
                    }

                    default:
                    {
                        // Groups 11 to 19 are handled in this nested switch when such items
                        // arrive; they use the same convention of position as item id.
                        switch (groupId)
                        {
                            // Download and play: the play request is wrapped in a PendingIntent
                            // that the cache service fires once the file is ready. A second
                            // PendingIntent carries a playlist load so the playlist can be read
                            // back from its saved file.
                            case 11:
                            {
                                /***** download and play *****/
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next(); PendingIntents with equal intents
                                        // and the same code would be the same object, and one
                                        // extras set would overwrite another.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null)
                                        {
                                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio111197_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio111197_PlaylistManager.createLoadIntent(this,
                                                "Radio111197_playlist.json");
                                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null)
                                        {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent,
                                            // which starts the service if needed.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.download(audioItem.uri,
                                                        false,
                                                        true,
                                                        pendingIntent);
                                                // break rather than return, so these paths reach the
                                                // statements after the inner switch and return true
                                                // there.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            }

                            case 12:
                            {
                                /***** download *****/
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    // Live streams and items that cannot be downloaded are
                                    // skipped, but the selection still counts as handled.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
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
                                return true;
                            }

                            case 13:
                            {
                                /***** cancel download *****/
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        // Cancel works only through a bound cache service; without
                                        // one the selection is consumed and nothing else happens.
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            }

                            case 14:
                            case 15:
                            {
                                /***** play / resume *****/
                                playTrack(position);
                                break;
                            }

                            // Pause and stop act only when the row is the current track of the
                            // list the service is playing; a press on any other row is consumed
                            // quietly.
                            case 16:
                            {
                                /***** pause *****/
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                return true;
                            }

                            case 17:
                            {
                                /***** stop *****/
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                return true;
                            }

                            // Reset progress: the current track of the active list is stopped
                            // first, and then its stored progress is set to 0; any other row has
                            // only its progress cleared, and only when the cache service is bound.
                            case 18:
                            {
                                /***** reset progress *****/
                                if (audioService != null && playlist != null)
                                {
                                    boolean resetProgress = false;

                                    // this could be either a current or download queue track

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(position))
                                    {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        }
                                        resetProgress = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        resetProgress = true;
                                    }

                                    if (resetProgress)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            }

                            // Delete: a bound cache service deletes the cached file directly;
                            // otherwise a DELETE intent carries the uri.
                            case 19:
                            {
                                /***** delete cached file *****/
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            }

                            default:
                            {
                                return super.onContextItemSelected(item);
                            }
                        }
                        String eventAction = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null)
            {
                /***** track info *****/
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    boolean isStream = audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Called on return from the system write-settings screen. If permission now exists and a
        // sound is on hold, requestSound carries on; otherwise the held request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingIndex != -1)
                {
                    requestSound(pendingRequestCode, pendingIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the lookup and stops the blink and progress callbacks so no posted work touches
        // this activity after it is destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            // The progress updater re-posts itself through the time view, so removing its
            // callbacks from that view ends the chain.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (itemId)
        {

            // The share text prefers the service's now-playing text and shareable uri. Without a
            // current service track it uses the playlist's current item, and it falls back to the
            // app name when both give nothing.
            case R.id.share:
            {
                String albumTitle = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped and only the
                    // uri, if any, is used.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        albumTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (albumTitle.length() > 0)
                        {
                            albumTitle += " ";
                        }
                        albumTitle += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    albumTitle = getListeningText(playlist.getCurrentItem());
                }
                if (albumTitle.length() == 0)
                {
                    albumTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, albumTitle);
                startActivity(sendIntent);
                consumed = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            // The list scroll and player state are saved before the manager rebuilds the playlist.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                String eventAction = getEventName();
                String activityName = getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = true;
                break;
            }

            // The repeat entries are consumed only when a playlist exists; without one the item
            // goes on to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }

        // Anything not handled above is passed to the base class, whose answer is returned.
        if (!consumed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound code that requestSound or its rationale dialog passed (1,
        // 2 or 3). On a grant the held index is applied with the matching RingtoneManager type; a
        // denial or empty result (a cancelled prompt) applies nothing.
        switch (requestCode)
        {

            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The held request is cleared after every result, including other request codes, so a
        // later result cannot reuse a stale index.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111197_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the theme key material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means the list scroll survives the activity being killed while in
        // the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the background an expandable list is brought up to date: an EXPANDED
        // status re-runs the expansion, and a SAVED status reloads the file with the one-day age
        // limit.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio111197_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The key names must match the reads in onCreate; the item is written only when a lookup
        // is running, and its presence on restore is what reopens the info flow.
        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so a closed dialog
        // keeps the last saved offset.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a mode changed elsewhere takes effect when the screen returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        /***** an interface to the playback service is our lifeline *****/

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        /***** set up receiver for when the service is playing *****/

        if (playbackReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            /***** register for broadcasts from the service *****/

            if (playbackReceiver != null)
            {
                broadcastManager.registerReceiver(playbackReceiver, broadcastFilter);
            }
        }
        /***** set up receiver for ringtone/alarm/notification sound processing *****/

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            /***** register for broadcasts from the service *****/

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        /***** set up receiver for save/load/expand *****/

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            /***** register for broadcasts from the service *****/

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        /***** update visuals *****/

        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        /***** this is a suitable place to save the playlist *****/

        if (playlistExpandable && !Radio111197_PlaylistManager.isLoading(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, pairing
        // each bindService with one unbindService.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        /***** unregister playback updates *****/

        if (playbackReceiver != null)
        {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        /***** unregister receiver SetRingtoneReceiver *****/

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        /***** unregister receiver PlaylistManagerReceiver *****/

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are forgotten so the next start looks them up again; updateNowPlaying
        // sets the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh indicator and clears the deferred-start flag.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means the swatch has no background color, and the controls keep their current
        // background.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyTheme(foregroundColor);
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

    /*****************************************************************************************
     *
     * help methods below
     *
     *****************************************************************************************/

    private String getListeningText(AudioItem item)
    {
        String listeningTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotAlbum || gotArtist || gotYear)
                {
                    listeningTitle += title + " (";
                    if (gotAlbum)
                    {
                        listeningTitle += album;
                        if (gotArtist)
                        {
                            listeningTitle += ", " + artist;
                        }
                        if (gotYear)
                        {
                            listeningTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if (gotArtist)
                        {
                            listeningTitle += artist;
                            if (gotYear)
                            {
                                listeningTitle += ", " + year;
                            }
                        }
                        else if (gotYear)
                        {
                            listeningTitle += year;
                        }
                    }
                    listeningTitle += ")";
                }
                else
                {
                    listeningTitle += title;
                }
                if (item.hasShareableUri())
                {
                    if (listeningTitle.length() > 0)
                    {
                        listeningTitle += " ";
                    }
                    listeningTitle += item.uri;
                }
            }
            else
            {
                /****** default to the uri *****/

                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningTitle += item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; with no title and no uri it stays
        // empty.
        return listeningTitle.length() == 0 ? "" : getString(R.string.listening_to, listeningTitle);
    }

    private void requestSound(int whichSound, int position)
    {
        // The request is held before any prompt so that the permission result or a rationale
        // answer can find which sound and track it refers to.
        pendingRequestCode = whichSound;
        pendingIndex = position;
        /***** setting a sound needs the external storage write permission *****/

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK requests the permission with the held sound code as the request code, and Cancel
            // or dismissal drops the held request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio111197.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface i)
                            {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichSound);
            }
        }
        else
        {
            // The permission is already granted: menu codes 1, 2 and 3 map to the RingtoneManager
            // ringtone, notification and alarm types (alarm is 4 there, not 3), and the held
            // request is then cleared.
            switch (whichSound)
            {
                case 1:
                {
                    applySound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the saved playlist file no older than maxAgeMillis; the
        // outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        Intent loadIntent = new Intent("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.action.LOAD",
                null, this, Radio111197_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111197_playlist.json");
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called with stream stats once a lookup answers; pendingTask and pendingItem are cleared at
     * once, and the dialog swap is posted to the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    /***** pass stream/live track info into dialog *****/

                    populateTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    needsRefresh(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields for a stream item. Artist, album and year are cleared because
     * streams have none; only title, stats text and description carry over.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        String shoutcast = "";
        // The empty stats object is compared by reference, so only the shared
        // ShoutcastStats.empty() instance counts as no stats.
        if (stats != null && stats != ShoutcastStats.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                // A reported song is shown under the station title after a blank line, e.g.
                // Station, blank line, Song; without one the title is the item title alone.
                trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds five lines: a non-zero status shows online and zero shows offline, then
            // current and unique listeners, peak, max, and bitrate, each filled from its string
            // resource.
            shoutcast = "" +
                    getString(stats.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE where getShuffleMode reads it first. commit
     * writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
        if (audioServiceList != null)
        {
            audioServiceList.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the name
     * goes under REPEAT_MODE, which PlaylistManagerReceiver applies to each delivered playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // update the service if it is bound
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // always set the repeat mode in our own playlist if it exists
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument, so callers
        // switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    private void updateControls(boolean isPlaying)
    {
        // Pause is shown only when the service reports playing and our list is the one it plays;
        // playback of another list leaves the play button visible here.
        boolean usePause = isPlaying;
        if (usePause)
        {
            if (!isPlaybackActive())
            {
                usePause = false;
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (usePause)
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
            if (usePause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCacheFilePresent(String fileName)
    {
        // A file counts as cached only when the cache service is bound, the name is non-empty, and
        // the path the service gives for it exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean needsRefresh(String html)
    {
        boolean needsRefresh = false;

        /***** see if its the same page that handed us badly parsed track info last
         * time around *****/

        needsRefresh = html != null && !html.equals(lastBadHtml);
        return needsRefresh;
    }

    private void requestWriteSettings(int whichSound, int position)
    {
        // Holds the request, then asks for consent; OK opens the system screen for changing this
        // app's system settings, and the answer comes back to onActivityResult under
        // REQUEST_WRITE_SETTINGS.
        pendingRequestCode = whichSound;
        pendingIndex = position;
        /***** setting a sound also needs the WRITE_SETTINGS permission *****/

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface i)
                    {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /***** makes the playlist that was just delivered the service's playlist,
     * keeping the service's current track selected *****/

    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Pushes a freshly delivered playlist into the service while keeping the service's current
        // track selected. When the service's list is not the same list by isSamePlaylist, it
        // returns without pushing. The caller has already stored the delivered list in playlist,
        // so the equals check compares the service's list with it.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.equals((Object) playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when its item there matches the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item and then by uri. E.g. index -1 with the current uri found
                    // at 5 gives 5.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range is not applied, and the
                    // loaded list keeps its own cursor.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied so rows drawn from the loaded list show the right
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created on first use with empty text and later only has its text
            // replaced.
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

    private void applyTheme(int color)
    {   // adjust colors to themes
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing, textColor
        // keeps its previous value. The tint color is the theme's secondary color derived from
        // textColor.
        if (color == -1)
        {
            // default to the toolbar theme's default color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                color = textColor;
            }
        }
        else
        {
            textColor = color;
        }
        textTintColor = textColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        // These lookups use local views found fresh on each call. SRC_IN recolors each icon's
        // opaque pixels to textColor while keeping its shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applySound(int index, int whichSound)
    {
        // Setting a sound needs mounted external storage. Live streams and, for ringtones, devices
        // without phone service are refused with a toast; otherwise SetRingtoneService gets the
        // item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(whichSound)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && whichSound == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", whichSound);
                        startService(setIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(whichSound)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time)
    {
        // The view is looked up lazily, so calls made after onStop find it again.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the local cursor first, then reads the item through the adapter; when the adapter has
     * no item there or the service is not bound, only the cursor moves.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // The service is given our list before each play, so the index in the intent refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the cached title view makes updateNowPlaying, which sets the title only when
            // the view is null, write the new track's text.
            trackTitleView = null;
            // When the bind has not completed, the play intent is also used to bind, and
            // onServiceConnected does the refresh.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String track)
    {
        // Kept in statusText as well as on screen so the text can be saved and compared against
        // no_track.
        statusText = track;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(track);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int whichSound)
    {
        int stringResource = 0;

        switch (whichSound)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResource = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                stringResource = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResource = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + whichSound);
            }
        }
        String soundName = getString(stringResource);
        return soundName;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName()
    {
        // Gives radio_event.
        String eventType = "Radio";
        eventType = eventType.toLowerCase();
        String eventName = eventType + "_event";
        return eventName;
    }

    /**
     * Builds an empty playlist with this screen's folder, id and modes, parks it in the manager's
     * static slot, then asks the manager to fill it from the four resource arrays and save it to
     * the JSON file. The result returns as PLAYLIST_EXPANDED, whose handler stops the indicator
     * started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio111197_PlaylistManager.class);

        // initialize playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111197/radio_playlist_482854_504518_111197";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Playlist createdPlaylist = builder.build();
        Radio111197_PlaylistManager.setCurrentPlaylist(createdPlaylist);

        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111197_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111197_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111197_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111197_track_types);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111197_playlist.json");
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll row (0 when none).
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // Create an Adapter and supply the data to be displayed.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio111197);
            // Connect the Adapter to the RecyclerView using the LayoutManager.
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
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // restore playlist scroll
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Applies the launch autoplay here as well as in onServiceConnected, since either the
        // service or the playlist may arrive second; both paths clear the flags, so playback
        // starts once at most.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistEqualToPlaylistInAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistEqualToPlaylistInAudioService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isPlaylistEqualToPlaylistInAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistEqualToPlaylistInAudioService))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences shared under one name, holding the shuffle and repeat modes; scroll and player
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored PLAYLIST_MODE wins; valueOf throws on a name that is not a ShuffleMode.
        // Without a stored value the current playlist, then the service, then SEQUENTIAL supply
        // the mode.
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, e.g. an empty list, and is stored as 0 so that
            // scrollToPosition gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // save playlist scroll
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored alongside the scroll
                        // row when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when the service is bound and holds a list that isSamePlaylist matches ours;
        // most playback UI updates are gated on this.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        // The time view is forced visible because the blinker may have stopped in its hidden
        // phase.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily; the time text is reset to 0:00 either way.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API 23 (M) there is no runtime write-settings permission, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startRefreshing()
    {
        boolean waitForAction;
        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered and onCreateOptionsMenu starts it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForAction = false;
        }
        else
        {
            waitForAction = true;
        }
        startRefreshWhenReady = waitForAction;
    }

    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Does nothing unless our list is the service's; when no track is current it shows 0:00
        // and still sets the buttons.
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Each call with playback running replaces any pending progressUpdater tick with one
                // a second ahead. The updater keeps re-posting itself while the service plays.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The playlist goes through the manager's static slot; the SAVE intent carries only the
        // file name.
        Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.action.SAVE",
                null, this, Radio111197_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111197_playlist.json");
        Radio111197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*****************************************************************************************
     *
     * helper stuff below
     *
     *****************************************************************************************/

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles manager results. LOADED and EXPANDED install the delivered playlist;
            // NOT_LOADED starts an expansion; ERROR stops the indicator when expansion failed;
            // SAVED is ignored.
            String action = intent.getAction();
            boolean isDefaultPlaylist = false;
            if ("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the playlist manager service gave us our playlist
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isDefaultPlaylist = true;
                }
                // The stored REPEAT_MODE (OFF when absent) and the shuffle from getShuffleMode
                // override whatever the delivered playlist carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Repeat comes from the stored REPEAT_MODE on every delivered playlist, and shuffle
                // from getShuffleMode().
                Playlist createdPlaylist = Radio111197_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null)
                {
                    playlist = createdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    // if we have a new playlist, go ahead and replace the one
                    // in the audio service
                    if (isDefaultPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A paused session of this list resumes the time-display blink, as
                    // onServiceConnected does.
                    updateNowPlaying();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no playlist available, so expand one
                expandPlaylist();
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as for a load, without the immediate save because the
                // expansion request asked the manager to save; the refresh indicator is stopped
                // whether or not a playlist arrived.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isDefaultPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist createdPlaylist = Radio111197_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null)
                {
                    playlist = createdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    // if we have a new playlist then go ahead and replace the one
                    // in the audio service
                    if (isDefaultPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
                return;
            }
            if (!"com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.washingtonusa.Radio111197.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; valueOf throws on an unknown one.
                // Only ERROR_EXPANDING acts, by stopping the indicator.
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus rc = PlaylistStatus.valueOf(status);
                    switch (rc)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        {
                            break;
                        }
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless our list is the one the service plays, so another
            // screen's playback does not change these controls.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on a missing or
                // unknown value.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState)
                {
                    // Preparing shows the new title and the pause button and zeroes the time,
                    // since position is not yet known.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and blinks the time until playback resumes or stops.
                    case Paused:
                    {
                        // indicate we are no longer playing
                        updateControls(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in milliseconds (0 when absent), used both for the
                    // seek bar and for the formatted time.
                    int msecs = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                }
                else
                {
                    int msecs = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msecs));
                }
            }
            else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                String trackTitle = "";
                // An empty now-playing text shows no_track. A real text is blanked while the
                // service is stopped and the current title is not the placeholder, so a stopped
                // player does not show a stale title.
                if (nowPlaying == null ||
                        nowPlaying.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    trackTitle = nowPlaying;
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title; TRACK_CHANGED broadcasts
                // take no branch.
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /***** brings the cache tracker's state in line with the files on disk
     * and the service's playback state *****/

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Source of the playlist, services and views this task reads; it has to be set before the
         * task runs.
         */
        Radio111197 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // For each playlist item the cache tracks, the cache record is corrected against the
            // disk and the service. The downloaded flag is dropped when the file is gone, a
            // DOWNLOADED state becomes downloaded or NONE, queued items start when downloads are
            // allowed, and the current item mirrors the service's playing, streaming or paused
            // state.
            Playlist currentPlaylist = activity.playlist;
            boolean listNeedsRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isListActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When our list is not the service's, the empty item stands in for the current
                    // one, so no row matches it.
                    AudioItem current = isListActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);

                            if (activity.audioCacheService.isTracked(fromUri))
                            {
                                CacheItem syncItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (syncItem.downloaded)
                                {
                                    // A record marked downloaded whose file is missing, or whose
                                    // storage is unavailable, is marked not downloaded.
                                    if (!(storageAvailable && activity.isCacheFilePresent(syncItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listNeedsRefresh = true;
                                    }
                                }
                                else if (syncItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCacheFilePresent(syncItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsRefresh = true;
                                }

                                CacheItem.CacheState itemState = syncItem.state;
                                if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) && (!isListActive || !isCurrent))
                                {
                                    /***** it says its playing, but the service is not playing it *****/

                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    listNeedsRefresh = true;
                                }
                            }
                            if (isListActive && isCurrent)
                            {
                                /***** mirror the service's state on the current item *****/

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status, and the row is not marked for refresh.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                listNeedsRefresh = true;
                            }
                        }
                    }
                }
                //  no current list being played
                else
                {
                    // With no service bound only the downloaded flags are reconciled against the
                    // disk; play states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(fromUri))
                            {
                                CacheItem syncItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (syncItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCacheFilePresent(syncItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    if (syncItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(syncItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listNeedsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any cache record changed and the rows need
            // redrawing.
            return new Boolean(listNeedsRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
            // is rebound so the new states show.
            if (!isCancelled() &&
                    needsRefresh &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
