/*
 * Shows one radio playlist in a RecyclerView under a small player bar and drives playback through
 * a bound AudioService. The playlist is built from string-array resources in onCreate or, when
 * those are expandable, loaded, expanded and saved by the Radio111199_PlaylistManager service,
 * which answers through local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop saves an expandable playlist and undoes
 * both. Track context-menu items fetch track info into two managed dialogs, set system sounds
 * after permission checks, or drive cache downloads. State that must outlive recreation travels
 * through the saved-instance bundle back into onCreate.
 */
package com.fenvanix.washingtonusa;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the player-bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it builds the adapter.
 */
public class Radio111199 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Holds the toolbar swatch colour, and is written only when onToolbarSwatchReady receives a
     * value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text shown as the player-bar title. setTrackTitle writes it even when the title view is
     * missing, onSaveInstanceState stores it as "StatusText", and the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers it only when null, and onStop
     * unregisters it and sets it back to null, so a start never registers a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true and false only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Filled in only by cacheServiceConnection. While it is null, the download and delete menu
     * actions send intents to AudioCacheService instead of calling it, and cancelling a download
     * does nothing.
     */
    private AudioCacheService audioCacheService;

    // Ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it from the
     * live view only while the dialog is open, each new lookup resets it to 0, and onPrepareDialog
     * applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of DIALOG_TRACK_INFO. onPrepareDialog hides the heading, line
     * and text of any section whose string is null or empty, so clearing a field hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo", and onPrepareDialog
     * for the progress dialog starts the lookup from it; when it is null that dialog removes
     * itself.
     */
    AudioItem pendingTrack;
    /**
     * The lookup now running, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. The callbacks set it back to null once the lookup answers.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info lookup failed. isNewMetadata refuses that URI so it is not
     * fetched again, and the value survives recreation under "LastBad7Html". Being volatile, a
     * write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    // Saved state
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once
     * auto-play has been tried, either in onServiceConnected or in refreshPlaylistView, whichever
     * first has both a playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and set back to false in onPause.
     */
    private boolean retainingConfig;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item. While it is null,
     * startRefreshSpinner records the request in progressWhenReady instead of expanding it.
     */
    private MenuItem refreshMenuItem;

    // Operation state
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel clears it.
     * It is saved in the bundle, so a recreated activity reopens the dialog and skips the 24-hour
     * reload.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    // Service state
    private CacheBinding cacheBinding;

    // Media controls
    private SeekBar seekBar;
    /**
     * Views are found lazily and cached. onStop clears trackTitleView and seekBar so that the next
     * lookup finds the current views.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    // Mini player buttons
    private ImageButton playButton;
    /**
     * Looked up on first use, in onCreate or in updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // String resource of the app name.
    int accentColor = -1;

    // Pending permission request
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;

    // Player mode
    private PlaybackMode audioSource = PlaybackMode.STREAM;

    // Icon colors
    private int iconColor = -536870913;
    private int iconColorActive = -536870913;

    // Creating the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Each of the lookups below finds its view by id in the layout that is already in place.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111199_activity_title);

        // lookup views
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout
            // rather than taking a new one from the stub.
            controls.setInflatedId(-1);
            View controlsRoot = controls.inflate();
            if (controlsRoot == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The same find-then-attach pattern is repeated in updatePlayPauseButtons, so a button
        // found here is not looked up again there.
        if (playButton == null) {
            // lookup the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Attach listeners
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            // pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Attach listeners
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            // Stop button
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            // Attach listeners
            stopButton.setOnClickListener(this);
        }

        // Create the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter's contents do not alter its
        // own size, so adapter updates do not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name resource.
        if (accentColor == -1) {
            // -1 marks the accent colour as not yet looked up.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when the track info dialog is shown or being fetched.
        boolean haveSavedState = false;
        // Get saved state.
        if (savedInstanceState != null) {
            // haveSavedState ends up true when the info dialog was open or a lookup was in flight.
            // It decides below whether the 24-hour reload is asked for or a zero age is passed.
            haveSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveSavedState;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                haveSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title right away keeps the player bar from going blank until the
            // service broadcasts again.
            if (statusText != null) {
                // Update the UI.
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu can restart a refresh spinner that was running
            // before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Default to not auto-playing.
        boolean fromNotification = false;

        // Receive the arguments from the triggering intent.
        Intent intent = getIntent();
        // Missing extras fall back to the defaults -1 and false.
        if (intent != null) {

            // Check if specific track should auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Check if being launched from notification.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launcher start has no bundle and no notification flag, so auto-play is armed. A
        // rotation brings a bundle, which disarms it and resets the index to -1, so recreation
        // never starts playback again.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrackIndex = -1;
        }

        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives as a broadcast to PlaylistManagerReceiver.
        if (!Radio111199_PlaylistManager.isLoading(this)) {

            // Whether the playlist must be expanded is judged from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111199_track_types, R.array.Radio111199_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Don't force a refresh while track info is shown or being fetched.
                long maxAge = !showingTrackInfo && !haveSavedState ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Initialize the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The folder is the asset path that the info lookup prefixes to an asset track's
                // uri. It is also what the ringtone service receives as AUDIO_FOLDER.
                builder.folder = "Radio111199/radio_playlist_482854_504518_111199";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio111199_track_files,
                        R.array.Radio111199_track_titles,
                        R.array.Radio111199_track_descriptions,
                        R.array.Radio111199_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference or its fallbacks. Since playlist and
                // audioService are both still null here, a missing preference gives SEQUENTIAL.
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the id given to every playlist built here and in
                // expandPlaylist.
                expander.id = getClass().getName();
                playlist = expander.build();

                // Update the view.
                refreshPlaylistView();
            }
        } else {
            // The playlist is already loading.
            if (savedInstanceState == null) {
                // Only without a bundle is the flag recomputed; after recreation the values
                // restored from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111199_track_types, R.array.Radio111199_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown for an expansion, not for a plain load.
            if (Radio111199_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the initial device orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation.
            lastRotation = display.getRotation();
        }

        // set theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Binding, receivers and the UI refresh happen here and are undone in onStop, so the
        // activity only follows the service while it is visible.
        super.onStart();

        // Determine if we should play streamed audio.
        audioSource = PodcastPreferences.getPlaybackMode(this);

        // Connect to the audio service.
        if (!audioBound && !bindRequested) {
            // bindRequested is set before binding so that a second onStart, or playTrack, does not
            // bind again before onServiceConnected sets audioBound.
            bindRequested = true;
            Intent audioIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                    null, this, AudioService.class);
            // Player type 3 is the value this activity passes on every path that hands the service
            // a playlist or a play intent.
            audioIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // This filter covers every action that AudioServiceReceiver handles; an action left out
        // here would never reach it.
        if (audioServiceReceiver == null) {
            // Internal audio service.
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        // Intent filter to receive broadcasts sent from the SetRingtoneService class.
        if (setRingtoneReceiver == null) {

            // Create an intent filter for the set ringtone receiver.
            IntentFilter setRingtoneReceiverIntentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverIntentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            setRingtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverIntentFilter);
        }

        if (playlistManagerReceiver == null) {

            // These five actions are the full set that PlaylistManagerReceiver tells apart.
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Update the playback display.
        updatePlaybackUi();
    }

    // Resuming the activity
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Pausing the activity
    @Override
    protected void onPause() {
        // The list position and player state are written on every pause, so they are current even
        // if the process is killed afterwards.
        super.onPause();

        // Remember current playback state.
        savePlaybackState();

        // Cleared here; only a configuration change sets it true again.
        retainingConfig = false;
    }

    // Stopping the activity
    @Override
    protected void onStop() {
        // The order below matters: the playlist is saved while the receivers are still registered,
        // and the unbinding comes before the cached views are dropped.
        super.onStop();

        // Nothing is saved while a load or expansion runs. Only expandable playlists are written
        // to the playlist file.
        if (playlistExpandable && !Radio111199_PlaylistManager.isLoading(this)) {
            // Save the playlist and any unsaved changes before we stop.
            savePlaylist();
        }

        // Stop the cache sync task if it is active.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread, and the reference is dropped so
            // that a new task can start later.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the audio service.
        if (audioBound || bindRequested) {
            // Unbinding is done even when only a bind was requested, and both flags are reset so
            // the next onStart binds again.
            this.unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Unregister receivers.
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

        // Clear cached views.
        trackTitleView = null;
        // Both views are found again on next use, so nothing keeps pointing at a stale view.
        seekBar = null;

        // Stop the refresh spinner.
        stopRefreshSpinner();
    }

    // User is about to leave this activity
    @Override
    protected void onUserLeaveHint() {
    }

    // Finishing the activity
    @Override
    protected void onDestroy() {
        // Stop any track info task that is running.
        if (trackInfoTask != null) {
            // Cancelling the task and clearing pendingTrack together stop a late callback from
            // reopening a dialog.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Stop the time flashing and the progress updates.
        if (blinker != null) {
            // The blinker and the progress updater both repost themselves, so they are stopped
            // explicitly before the activity goes away.
            blinker.stop();
        }
        if (timeCurrentView != null) {
            // progressUpdater reposts itself on the seek bar when one exists and on the time view
            // otherwise, so callbacks are removed from both.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clear the last reference to the audio service.
        audioService = null;

        super.onDestroy();
    }

    // Restarting the activity
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, check to see if there are updates.
        if (playlistExpandable) {
            // Ads resume only on the expandable branch.
            AdManager.resume();

            // EXPANDED triggers a fresh expansion; SAVED reloads the file only when it is older
            // than a day. Any other status does nothing here.
            PlaylistStatus status = Radio111199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L); // 24 hours
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Saving the state of the activity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written below is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being fetched.
        if (pendingTrack != null) {
            // The key is absent when no lookup is running, so onCreate reads null and does not
            // count it as saved state.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Remember the last bad HTML so we don't fetch it again.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the metadata dialog if it is showing.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save private vars necessary to regenerate list view.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the last known status message.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is being destroyed for a configuration change.
     * @return Returns an object containing saved non-configuration instance state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised before delegating, so code running in between sees that a
        // configuration change is under way.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // This method sets the content view.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     * @param toolbarSwatchColor The toolbar's color, or -1 if none.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int oppositeToolbarSwatchColor) {
        // -1 means no swatch: the background is left as it is, but the icons are still recoloured
        // with the opposite colour, which may itself be -1 and then come from the theme.
        if (toolbarSwatchColor != -1) {
            // Set the theme for the music controls.
            toolbarColor = toolbarSwatchColor;
            // music_controls is looked up again as a LinearLayout, and the background is set only
            // when it is found.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(oppositeToolbarSwatchColor);
    }

    // Set theme colors. A color of -1 uses the toolbar theme's color.
    private void applyThemeColors(int oppositeToolbarSwatchColor) {
        // Given -1 and a toolbar_theme attribute that resolves, iconColor becomes that theme's
        // text colour. If the attribute resolves to 0, iconColor keeps whatever value it had.
        if (oppositeToolbarSwatchColor == -1) {
            int trueColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (trueColor != 0) {
                oppositeToolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, trueColor));
                // Set the default icon color.
                iconColor = oppositeToolbarSwatchColor;
            }

        } else {
            // Set the default icon color.
            iconColor = oppositeToolbarSwatchColor;
        }
        // iconColorActive starts equal to iconColor and becomes the theme's secondary colour,
        // derived from iconColor, when the theme resolves.
        iconColorActive = iconColor;
        int trueColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (trueColor != 0) {
            iconColorActive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, trueColor), iconColor);
        }

        // Change the color of the mini player views.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set text of the time current UI component.
    private void setTimeText(String time) {
        // The view is found on first use and cached; if the layout lacks it, the call changes
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    // Set title on the mini player.
    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text survives in the bundle even when
        // no title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Update buttons on the mini player according to playback state.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is playing this activity's playlist. If the service
        // plays another playlist, the play button shows and the pause button hides.
        isPlaying = isPlaying && isPlaylistActive();

        // Turn the play button on or off.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Turn the pause button on or off.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Build the "listening to" text for a track.
    private String getListeningText(AudioItem item) {

        // The key properties of the track we want to include in our status text are as follows:
        String stationName = "";
        if (item != null) {
            String title;
            String artist;
            String year;
            String album;
            String url;

            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean shouldPrintArtist = artist != null && artist.length() > 0;
                boolean shouldPrintAlbum = album != null && album.length() > 0;
                boolean shouldPrintYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and a comma goes between each pair of present parts.
                if (shouldPrintArtist || shouldPrintAlbum || shouldPrintYear) {
                    title += " (";
                    if (shouldPrintArtist) {
                        title += artist;
                        if (shouldPrintAlbum) {
                            title += ", " + album;
                            if (shouldPrintYear) {
                                title += ", " + year;
                            }
                        } else if (shouldPrintYear) {
                            title += ", " + year;
                        }
                    } else if (shouldPrintAlbum) {
                        title += album;
                        if (shouldPrintYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }

                // Downloadable tracks also carry their uri, so the shared text can point to the
                // stream.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

            } else {
                // Without a title the uri stands in. With neither, an empty string is returned.
                url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }

            stationName = title;
        }

        // A non-empty result is wrapped in the listening_to string.
        return (stationName.length() > 0) ? getString(R.string.listening_to, stationName) : "";
    }

    // Write to system settings. Post Marshmallow only.
    private boolean canWriteSettings() {
        // Before Android M (API 23) no special access is needed, so the method returns true; from
        // M on, the app needs the write-settings permission granted by the user.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // Determines if this device can make phone calls.
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having a phone; otherwise any phone type
        // except NONE counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Whether the activity's playlist is the one loaded in the audio service.
    private boolean isPlaylistActive() {
        // All three must hold: the service is bound, there is a playlist, and the service's
        // playlist is the same playlist as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Toggle refresh progress spinner on the refresh menu item.
    private void startRefreshSpinner() {
        // When the menu has not been built yet, the request is stored in progressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    private void stopRefreshSpinner() {
        // Without a menu item there is nothing to collapse, but the pending flag is cleared either
        // way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Update status.
    private void updatePlaybackUi() {

        // Nothing changes unless the service is bound and is playing this activity's playlist.
        if (audioService != null) {

            if (isPlaylistActive()) {

                if (audioService.hasCurrentTrack()) {
                    // The title is taken from the service only when the view cache is empty, as
                    // after onStop or playTrack; otherwise the now-playing broadcasts keep it
                    // current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00".
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing the callback before posting leaves only one pending
                            // updater, one second out.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Shuffle mode.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Set the playlist.
        if (playlist != null) {
            // Both the activity's playlist and the service's are updated, since they may be
            // different objects until the service adopts ours in onServiceConnected.
            playlist.shuffleMode = mode;
        }

        // Set the audio service's playlist if it is valid.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // Save the user's preference for shuffle mode.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored enum name is what getPlaybackMode reads back with valueOf. commit
                // writes the change synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if a message was passed in.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Repeat mode.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Notify the audio service
        if (audioService != null) {
            // The service is told through its setter, while the local playlist's field is set
            // directly.
            audioService.setRepeatMode(mode);
        }

        // Set the playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the user's preference for repeat mode.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if a message was passed in.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Utility function to show a toast.
    private Toast toast = null;
    /**
     * One Toast is created on first use and reused, with its text replaced on each call; an empty
     * or null message shows nothing.
     */
    private void showToast(String message) {

        // Show the toast.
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

    // Save playback state.
    private void savePlaybackState() {

        // Get the index of the first visible item.
        int firstIndex = 0;

        // Remember the list view location and selected index.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            // Remember the position of the first item on the screen.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    // Save the current playlist state.
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Shared preferences for audio player.
    private SharedPreferences getAudioPrefs() {
        // A single named file holds the PLAYLIST_MODE and REPEAT_MODE preferences.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    //   Returns the audio player's PlaybackMode.
    private Playlist.ShuffleMode getPlaybackMode() {
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // A stored name is converted with Enum.valueOf, which throws for a name that is not a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // Without a fixed mode, take it from the playlist or the audio service.
        if (mode == null) {
            // Without a stored mode the order is: this playlist's mode, then the service's, then
            // SEQUENTIAL. onCreate runs before both exist and so gets SEQUENTIAL.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Utility function to display track information.
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // Both are cleared at once, so a cancel of the progress dialog arriving now finds no task
        // to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The handler was created on the main thread during construction, so the dialog work
            // below runs there even when a callback comes from a background thread.
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed, not just dismissed, so it is built fresh
                        // the next time it is shown.
                        removeDialog(DIALOG_GETTING_METADATA);
                        String status = "";
                        String eol = System.getProperty("line.separator");

                        // The reference comparison treats only the object returned by
                        // ShoutcastStats.empty() as "no data".
                        if (stats != null && stats != ShoutcastStats.empty()) {
                            // Fill in the station name text field.
                            if (stats.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // Build the stream statistics.
                            status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, stats.bitrate);
                        } else {
                            // Fill in the station name text field.
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = status;
                        // Artist, album and year are cleared so that values from an earlier lookup
                        // do not show in this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // The flag is raised before showing, so onPrepareDialog fills in the
                        // views.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewMetadata(item.uri);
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
        pendingTrack = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Determines if this is a new URL that has not yet been attempted.
     * @return Returns true if this is a new URL that should be attempted, false otherwise.
     */
    private boolean isNewMetadata(String uri) {
        // False for a null uri or for the uri that last failed; for example "x" after a failure on
        // "x" gives false, while "y" gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Whether the cache file for a track exists.
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's cache path must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Display a permission request.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // Both buttons share one listener that tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    //  Get sound type name.
    private String getSoundTypeName(int type) {
        int resId;
        // Only the ringtone, notification and alarm types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    // Get the event name.
    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gets the activity title for analytics purposes.
     * @return Returns the activity's title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111199_activity_title);
    }

    /**
     * Gets the activity type for analytics purposes.
     * @return Returns the activity type.
     */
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
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Start expanding the playlist.
    private void expandPlaylist() {

        // Start the playlist manager in "expand" mode, saving afterwards.
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio111199_PlaylistManager.class);
        // The manager receives an empty template carrying the folder, id and modes through its
        // static setLoadedPlaylist slot before the service starts; it fills it from the resource
        // ids sent as extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111199/radio_playlist_482854_504518_111199";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio111199_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111199_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111199_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111199_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111199_track_types);

        // The same file name is used by load and save, so the expanded result is what the next
        // load reads.
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111199_playlist.json");
        // With this flag the manager saves after expanding; the result comes back as
        // PLAYLIST_EXPANDED.
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent was built on the application context, not the activity.
        startService(expandIntent);

        // Show the refresh progress spinner.
        startRefreshSpinner();
    }

    // Load the playlist if the max age condition is satisfied.
    private void loadPlaylistIfStale(long maxAgeMilis) {

        // Start the playlist manager in "load" mode.
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.LOAD",
                null, this, Radio111199_PlaylistManager.class);
        // The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand instead.
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111199_playlist.json");
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilis);
        startService(expandIntent);
    }

    // Save the playlist.
    private void savePlaylist() {

        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.action.SAVE", null,
                this, Radio111199_PlaylistManager.class);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111199_playlist.json");
        // The playlist goes to the manager through its static slot before the SAVE intent starts;
        // the PLAYLIST_SAVED reply is ignored.
        Radio111199_PlaylistManager.setLoadedPlaylist(playlist);
        startService(expandIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Respond to mini player clicks.
    @Override
    public void onClick(View view) {

        if (view != null) {
            int resid = view.getId();
            // Play, pause and stop need the bound service and do nothing without it.
            if (resid == R.id.play) {

                if (audioService != null) {
                    // Start playback of the playlist's current track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // A null playlist plays index 0.
                    audioIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    // Set the player type so the audio service will load the correct audio player.
                    audioIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

                    startService(audioIntent);

                    // Log the action.
                    String evt = getEventName();
                    String cat = getActivityTitleForAnalytics();
                }

            } else if (resid == R.id.pause) {

                // Pause playback.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

            } else if (resid == R.id.stop) {

                // Stop playback.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }


            } else if (resid == R.id.prev) {

                // When the service is playing this playlist, the service moves the track;
                // otherwise only the local playlist's current index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    // Go to the previous track.
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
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

            } else if (resid == R.id.next) {

                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {

                    if (playlist != null) {
                        // MANUAL is passed as the reason for the advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            // Handle clicks within the icon indicators area.
            } else if (resid == R.id.indicator_shuffle) {

                // Toggle shuffle mode when the shuffle indicator is clicked.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resid == R.id.indicator_repeat) {

                // Change the state of the repeat indicator when it is activated.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    // This timer makes the time current flash.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips visibility, so the time flashes while paused. Nothing happens
                // while the view is not cached.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Stop the time flashing and show the time.
    private void showOrHideTimeBlink() {
        // The blinker is stopped and the time forced visible, so a tick that left it hidden does
        // not stick.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Reset seekbar and time current view.
    private void resetSeekBar() {
        // The seek bar is found lazily, and the time resets to "0:00" even when there is no seek
        // bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Update playback progress.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Each run reads the position once and reposts itself a second later only while
            // playing, so pausing stops the updates without any explicit call.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // With position -1 the seek bar is still given -1 and the time shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes on the time view, which is why
                        // onDestroy removes callbacks from both views.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Play track at the specified index in the current playlist.
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set before the adapter lookup, so the playlist moves even when no item
            // is then found.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item that will be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index; with no adapter or item, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is turned off, so only the play intent below starts playback.
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);

            // Clearing the cached view makes the next updatePlaybackUi take the now-playing text
            // from the service.
            trackTitleView = null;

            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI when it arrives.
            if (!audioBound) {

                // If we're not bound to the service yet, bind to it now.
                bindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlaybackUi();
            }
        }
    }

    // Create the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item shows on the bar itself; otherwise it is removed from
        // the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload also gets the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Respond to music menu clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            case R.id.share: {

                // Initialize the status text to an empty string.
                String response = "";

                // If audio is playing, use the title of the current song.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String newResp = audioService.getNowPlayingText();
                    if (newResp != null && newResp.length() > 0 && !newResp.equals(getString(R.string.no_track))) {
                        response = getString(R.string.listening_to, newResp);
                    }

                    // Add the current audio stream uri if it is a network stream.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isDownloadable()) {
                        if (response.length() > 0) {
                            response += " ";
                        }
                        response += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Without a current track in the service, the text for the playlist's current
                    // item is built instead.
                    response = getListeningText(playlist.getCurrentItem());
                }
                if (response.length() == 0) {
                    // Falls back to the app name when no track text could be built.
                    response = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, response);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop the playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh: {

                // Save the current state of the playlist.
                savePlaybackState();

                // Refresh the playlist.
                expandPlaylist();

                // Log the action.
                String evt = getEventName();
                String cat = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {

                // Set the playlist's shuffle mode to shuffle = true.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {

                // Set the playlist's shuffle mode to shuffle = false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {

                // Set the playlist's repeat mode to OFF.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                // Set the playlist's repeat mode to ONE_TRACK.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {

                // Set the playlist's repeat mode to ALL_TRACKS.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default: {
                handled = false;
            }
        }

        // An item not handled here goes to the superclass, and its answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }

        // We did not handle an action command, so return false.
        return false;
    }

    // Set as ringtone, alarm or notification sound.
    private void setAsSoundWithPermission(int type, int position) {
        // Both are stored first, so the permission callbacks know which sound and which track to
        // set.
        pendingPermissionType = type;
        pendingRingtoneType = position;

        // If we don't have permission, ask if we should.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // With a rationale to show, a dialog asks first; its positive button requests the
            // permission using the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio111199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }

        } else {

            // We have permission. Now do it!
            switch (type) {

                // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does
                // nothing.
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset the request type.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // The request code is the sound type. An empty grantResults array, as when the request
            // is interrupted, counts as not granted.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset the request type.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    private void setAsSound(int position, int type) {

        // This feature is dependent upon external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Check for a valid playlist.
            if (playlist != null) {

                // Check for a valid location in the playlist.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    // We don't allow setting a live stream.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If we don't have a phone, don't allow ringtone.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service that sets the sound.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            // Display error.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Respond to context menu clicks.
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The item id is the playlist position given in menu.add, and the group id picks the
        // action; an id of -1 goes to the superclass.
        if (itemId == -1)  {
            return super.onContextItemSelected(item);
        }

        Intent nextIntent;
        boolean success;

        switch (item.getGroupId()) {

            // Group 1 returns true even when the ringtone menu is off. A break from any group ends
            // in the true at the method's end, so only the default case passes to the superclass.
            case 1: {
                if (ringtoneMenuEnabled) {
                    // When settings can't be written, the dialog stores the request and opens
                    // system settings; onActivityResult retries after.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {

                    // Check for a valid playlist.
                    Intent response = null;
                    if (playlist != null) {

                        // Check for a valid position in the playlist.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {

                            // Same text as the share action: the track's listening text, or the
                            // app name when that is empty.
                            String stationName = getListeningText(track);
                            if (stationName.length() == 0) {
                                stationName = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            response = new Intent(Intent.ACTION_SEND);
                            response.setType("text/plain");
                            response.putExtra(Intent.EXTRA_TEXT, stationName);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (response != null) {
                        startActivity(response);
                        return true;
                    }
                }
                break;
            }

            case 6: {

                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The progress dialog does the fetching: onPrepareDialog for it reads
                        // pendingTrack and starts the lookup.
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }

                return true;
            }

            case 11: {
                if (playlist != null) {

                    // Begin downloading the specified song.
                    AudioItem track = playlist.getItem(itemId);
                    // Only downloadable tracks that are not live streams can be fetched.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                        // Start playback when the file is downloaded.
                        int requestCode = RequestCodes.next();
                        Intent localIntent = null;

                        // Start playing the track when it finishes downloading.
                        Playlist currentPlaylist = playlist;
                        String header = track.title;

                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title, so the service can play the track once the download
                        // finishes.
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111199_PlaylistManager.getPackagePrefix());
                        if (header != null && !header.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", header);
                        }

                        // Create an intent that will cause the playlist manager service to load the cached playlist.
                        Intent loadIntent = Radio111199_PlaylistManager.createLoadIntent(this, "Radio111199_playlist.json");
                        // A second PendingIntent asks the manager to load the saved playlist file;
                        // the play intent carries it as an extra.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingResult = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (pendingResult != null) {

                            if (audioCacheService != null) {
                                // With the cache service bound, the download is started directly
                                // and the play PendingIntent is passed along.
                                audioCacheService.download(track.uri, false, true, pendingResult);

                            } else {

                                // Download the track through the cache service.
                                localIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                // Unbound, the DOWNLOAD intent with AUTOPLAY true and the play
                                // PendingIntent does the same through startService.
                                localIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                                localIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);

                                // Play audio when complete.
                                localIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(localIntent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Log the action.
                        String evt = getEventName();
                        String cat = getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {

                    // Begin downloading the specified song.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            // Downloads only; the intent path sends AUTOPLAY false and no play
                            // intent.
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent localIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                            localIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(localIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancel the download of the specified track.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both play the track at that position.
                playTrack(itemId);

                // Log the action.
                String evt = getEventName();
                String cat = getActivityTitleForAnalytics();

                return true;
            }

            case 16: {
                // Pause applies only when the service plays this playlist and the position is its
                // current track.
                success = audioService != null && playlist != null;
                if (success) {
                    success = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (success) {
                        success = playlist.isCurrentIndex(itemId);
                    }
                }
                if (success) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    nextIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                    return true;
                }
                break;
            }

            case 17: {
                // Same checks as pause, then a stop intent.
                success = audioService != null && playlist != null;
                if (success) {
                    success = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (success) {
                        success = playlist.isCurrentIndex(itemId);
                    }
                }

                if (success) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    nextIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                    return true;
                }
                break;
            }

            case 18: {
                // If this position is the current track, playback stops; either way, with the
                // cache service bound, the track's progress is set to 0 and the list redrawn.
                if (audioService != null && playlist != null) {
                    success = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (success) {
                        success = playlist.isCurrentIndex(itemId);
                    }
                    if (success) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        // Stop this download if it is in progress or complete.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        success = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        success = true;
                    }
                    if (success) {

                        // Update the list adapter if this item was visible.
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

                    // Delete this item from the cache.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {

                        // The bound cache service deletes directly; otherwise a DELETE intent
                        // carries the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {

                            nextIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            nextIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
                            startService(nextIntent);
                        }
                    }
                    return true;
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void showWriteSettingsDialog(int requestCode, int itemId) {

        // Stored so onActivityResult can retry the same request once settings access is granted.
        pendingPermissionType = requestCode;
        pendingRingtoneType = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Open the settings so the user can grant the permission.
                                @SuppressLint("InlinedApi")
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings screen for this app;
                                // request code 50 marks the answer in onActivityResult.
                                writeSettingsIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the WRITE_SETTINGS request.
        if (requestCode == 50) {

            // Access is checked again because the result code doesn't tell whether the user
            // granted it. The retry may then ask for the storage permission.
            if (canWriteSettings()) {
                // Retry the pending request.
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                // Reset the permission type, don't do anything.
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Context menu options
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Build the context menu for a track in the list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // An invalid position gives an empty menu. Each item's id is the position, and its group
        // picks the action in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a device that can make calls.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Respond to user clicks within the list view.
    @Override
    public void onItemClick(int position) {

        // A negative position means no row was hit.
        if (position < 0) {
            // There is no item at the clicked position.
            return;
        }

        playTrack(position);

        // Log the action.
        String evt = getEventName();
        String cat = getActivityTitleForAnalytics();
    }

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    // Create dialog.
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog progressDialog;
        switch (id) {

            case Radio111199.DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so a closed dialog isn't reopened
                            // after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Set the flag to false.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Set the flag to false.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case Radio111199.DIALOG_GETTING_METADATA: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so it is built fresh
                // next time; with no task set, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    // Prepare dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below shows its heading, line and text only when its string is
            // non-empty; a missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height; it is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_METADATA) {

            // Preparing the progress dialog is what starts the lookup. A managed dialog restored
            // after recreation prepares again, so the lookup restarts from pendingTrack.
            final AudioItem item = pendingTrack;
            if (item == null) {
                // With no track to fetch, removal is posted rather than done inside this prepare
                // call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
                return;
            }
            // A live stream not known to fail is queried with StreamInfoTask through
            // MetadataCallback; a known failure shows the dialog at once with empty stats.
            if (item.type.isLiveStream()) {
                if (isNewMetadata(item.uri)) {
                    pendingTrack = item;
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        @Override
                        public void onResult(ShoutcastStats about) {

                            // Update UI and dismiss loading display.
                            showTrackInfo(item, about);
                        }

                        @Override
                        public void onError(String url, int errorCode) {

                            // Don't fetch this stream's metadata again.
                            lastBadHtml = item.uri;
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(new MetadataCallback(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Update UI and dismiss loading display.
                    showTrackInfo(item, ShoutcastStats.empty());
                }

            } else {

                pendingTrack = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String artist = info == null ? "" : info.artist, album = info == null ? "" : info.album, year = info == null ? "" : info.year, description = "";

                        pendingTrack = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_METADATA);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                                    trackInfoScrollY = 0;

                                    // Show metadata in UI.
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    public void onError() {

                        // Update UI and dismiss loading display.
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                };

                // Assets are read from the playlist folder; for example uri "a.mp3" in folder "f"
                // opens "f/a.mp3", while an empty folder leaves the uri unchanged.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio111199/radio_playlist_482854_504518_111199";
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + '/' + assetName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException ioe) {
                        // If the asset can't be opened, the lookup is cleared and the dialog shown
                        // with empty stats.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Update UI and dismiss loading display.
                                    showTrackInfo(item, ShoutcastStats.empty());
                                }
                            });
                        }
                    }

                } else {
                    // Tracks that are neither assets nor streams are read from their uri by
                    // RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(new TrackInfoLoadedCallback(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once delayed ads are ready.
        super.onDelayedAdLoad();

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Synchronizes the cache states with the playlist.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * The task reads the playlist and both services through this field.
         */
        Radio111199 activity;

        @Override
        protected void onCancelled() {
        }

        // Refresh adapter data.
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task ran to the end and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Synchronize the playlist and cache databases.
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changes = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAll = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {

                    // Fix any inconsistencies in the playlist with the cache.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist active, items are compared against AudioItem.empty().
                    AudioItem activeItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemActive = item.isSameAs(activeItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A track marked downloaded keeps that mark only if caching is
                                    // available and its file exists; for example, with cacheAll
                                    // false every downloaded mark is cleared.
                                    boolean fileExists = cacheAll && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes downloaded when
                                    // the file exists, and NONE otherwise.
                                    boolean fileExists = cacheAll && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                // Download queued tracks.
                                CacheItem.CacheState status = cacheItem.state;
                                // The else branch runs only when downloads are allowed and the
                                // track is QUEUED; then a downloadable non-stream track is
                                // fetched.
                                if (!downloadAllowed || status != CacheItem.CacheState.QUEUED) {

                                    // If this track is playing and is no longer playing, update its status.
                                    if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                            !(isActivePlaylist && isItemActive)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                } else if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            }

                            // Sync cache state for current playing track if one is playing.
                            if (isActivePlaylist && isItemActive) {
                                // The active item gets STREAMING or PLAYING while playing, and
                                // PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, newState);
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {

                    // Only check the downloaded files.
                    int playlistCount = activity.playlist.size();
                    // Without the audio service only the file checks run; a downloaded track whose
                    // file exists is left alone.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAll && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAll && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after changing a mark: clearing a downloaded flag,
                                // or resolving a DOWNLOADED state.
                                changes = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changes);
        }
    }

    /**
     * audioBound is set by the connection; bindRequested covers the gap between bindService and
     * its answer.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private int lastRotation = -1;
    /**
     * Set from the launch intent; -1 means no track is chosen.
     */
    private int autoPlayTrackIndex = -1;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    // Connection to the audio service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder wraps a reference to the service; audioBound then lets playTrack skip
            // binding again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updatePlaybackUi();

            // Set the UI to reflect the service's current settings.
            if (audioService != null && isPlaylistActive()) {
                // A service found paused on this playlist starts the time flashing at once.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Flash the time while we're paused.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Synchronize the two playlists in case the playlist manager service finished loading
            //   while the activity was in a stopped state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty and the same as ours replaces our object,
                // so both share one current index and state; a different non-empty one is left
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Notify the list adapter that the playlist has been updated.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; copy ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Play the selected track if a track has been selected to auto play.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    // Start playing the first track on the playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService stays set until onDestroy.
            audioBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the cache files.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111199_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping the binding marks the cache service as gone.
            cacheBinding = null;
        }
    };

    // Audio Service Broadcast receiver.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast unless our playlist is the active one.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                // Player state change.

                String response = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, as valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(response);
                switch (state) {

                    // Paused shows the play button and starts the flashing time.
                    case Paused: {

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Playing: {

                        // Playing restarts the progress updater through updatePlaybackUi and stops
                        // the flashing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showOrHideTimeBlink();
                        break;
                    }

                    case Preparing: {

                        // Preparing counts as playing for the buttons and resets the progress to
                        // zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showOrHideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showOrHideTimeBlink();
                        // Stopped clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update the list adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Audio player progress position.
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position reads as 0.
                    int progress = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }

            // Now playing text change.
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the track title display.
                String title = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other text clears the title
                // unless it already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    // If we're stopped, clear the status text.
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.

            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {

                // Update the track title with the error message.
                String error = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error message replaces the title; a null message leaves it.
                    setTrackTitle(error);
                }
            }
        }
    }

    // Audio Cache Broadcast receiver.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneReceiver handles the broadcast from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action.
            String action = intent.getAction();

            // Both ringtone replies are received and left without action.
            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do.

            } else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do.
            }
        }
    }

    // Broadcast receiver for the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action.
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if we should update and notify the audio service's playlist as well.
                boolean audioServicePlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every load applies the stored REPEAT_MODE, defaulting to OFF, and the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio111199_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Every load sets repeat to the stored REPEAT_MODE and shuffle to
                    // getPlaybackMode(). Modes stored in the loaded file do not survive.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the audio service.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist display.
                    refreshPlaylistView();

                    // Save the playlist.
                    savePlaylist();

                    // Update the audio service.
                    if (audioServicePlaylistActive) {
                        // The service takes the new playlist only if it was following this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // Flash the time while we're paused.
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist; expand it.
                expandPlaylist();

            } else if ("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if we should update and notify the audio service's playlist as well.
                boolean audioServicePlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Expansion applies the same modes but skips saving, since the manager already
                // saved; the spinner stops even if no playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio111199_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the audio service.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist display.
                    refreshPlaylistView();

                    // Update the audio service.
                    if (audioServicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh spinner.
                stopRefreshSpinner();

            } else if ("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.washingtonusa.Radio111199.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
                    switch (theStatus) {

                        case ERROR_EXPANDING: {

                            // Stop the refresh spinner.
                            stopRefreshSpinner();

                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            // No feedback to user.
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after playlist already holds newPlaylist, so the comparison below is between the
        // service's playlist and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Check that the playlists match before trying to do anything with them.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playing another playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Update the current playlist's current track if the right track is playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service's current index doesn't point at what it is playing, the
                    // playing item is found in the new playlist, first by item, then by uri.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Take over the playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Synchronize the player states.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Refresh the list adapter and update the view.
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // Don't do anything unless the view is ready for it.
            return;
        }

        // Create or update the adapter. Refresh the view.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity's row layout; later calls only swap
            // its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {

            // Update the view and scroll position.
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Auto-play runs here when the playlist arrives after the service is bound, with the same
        // conditions as onServiceConnected; whichever runs first clears the flags.
        if (playlist != null && audioService != null) {

            // Play the selected track if a track has been selected to auto play.
            if (autoPlayTrackIndex >= 0) {

                boolean audioServicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistActive)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                // Start playing the first track on the playlist.
                boolean audioServicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Forwards stream lookup results to the activity it holds, together with the item being looked
     * up.
     */
    static final class MetadataCallback implements StreamInfoTask.Listener {



    	final Radio111199 radio;
    	final AudioItem item;



    	MetadataCallback(Radio111199 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(ShoutcastStats md) {
    		// showTrackInfo posts the dialog work to the main thread.
    		radio.showTrackInfo(item, md);
    	}

    	@Override
    	public final void onError(String html, int responseCode) {
    		// Only codes -3 and -1 record the URL, so isNewMetadata refuses it next time.
    		if (responseCode == -3 || responseCode == -1) {
    			radio.lastBadHtml = html;
    		}
    	}

    }

    /**
     * Closes the progress dialog and shows the info dialog with only the item's title and
     * description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {



    	final Radio111199 radio;
    	final AudioItem item;



    	ShowTrackInfoRunnable(Radio111199 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}




    	@Override
    	public final void run() {
    		// Dialog ids 3 and 2 are the progress and info dialogs.
    		radio.removeDialog(3);
    		radio.clearTrackInfo();
    		radio.updateTrackInfoState();
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.updateTrackInfoState();
    		radio.showingTrackInfo = true;
    		radio.showDialog(2);
    	}

    }

    /**
     * Closes the progress dialog and shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {



    	final Radio111199 radio;




    	TrackInfoErrorRunnable(Radio111199 radio) {
    		this.radio = radio;
    	}




    	@Override
    	public final void run() {
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }

    /**
     * Fills the info dialog from a TrackInfo result for asset and remote lookups.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {



    	final Radio111199 radio;
    	final AudioItem item;




    	TrackInfoLoadedCallback(Radio111199 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}




    	@Override
    	public final void onTrackInfo(TrackInfo ti) {
    		radio.removeDialog(3);
    		radio.clearTrackInfo();
    		radio.trackInfoTitle = item.title;
    		// A null result shows empty artist, album and year, so only title and description
    		// remain visible.
    		if (ti != null) {
    			radio.trackInfoArtist = ti.artist;
    			radio.trackInfoAlbum = ti.album;
    			radio.trackInfoYear = ti.year;
    		} else {
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.updateTrackInfoState();
    		radio.showingTrackInfo = true;
    		radio.updateTrackInfoState();
    		radio.showDialog(2);
    	}

    }
}
