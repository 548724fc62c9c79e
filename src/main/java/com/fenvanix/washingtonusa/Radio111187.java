/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * updating the title, time text, seek bar and play/pause buttons from the service's local
 * broadcasts. The playlist is either built directly from four resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio111187_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts replace the playlist field and hand it to the service. The
 * service binding and all three receivers are set up in onStart and torn down in onStop, so
 * broadcasts are handled only while the activity is started. Context menu entries cover track
 * info, sharing, caching and setting a track as ringtone, notification or alarm sound; the last
 * three pass a write-settings check and a storage permission request before SetRingtoneService is
 * started. Track info is fetched asynchronously behind one managed dialog and shown in a second,
 * whose contents live in the trackInfo fields so they survive recreation.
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

import com.fenvanix.washingtonusa.Playlist.RepeatMode;
import com.fenvanix.washingtonusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own PlaylistAdapter listener, so the adapter created in refreshAdapter
 * reports row taps to onItemClick and long presses to onCreateItemContextMenu.
 */
public class Radio111187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ----------------------------------------------------------------------------------------------------

    // Codes for context menus
    private static final int SET_RINGTONE_CONTEXT_ITEM = 1;
    /**
     * These values are used as the group id of a context menu entry, while the entry's item id
     * carries the playlist position; onContextItemSelected switches on the group id and reads the
     * position back from the item id.
     */
    private static final int SET_NOTIFICATION_SOUND_CONTEXT_ITEM = 2;
    private static final int SET_ALARM_SOUND_CONTEXT_ITEM = 3;
    private static final int SHARE_CONTEXT_ITEM = 4;
    private static final int TRACK_INFO_CONTEXT_ITEM = 6;
    /**
     * The download, cache and playback entries are handled by the same group-id switch in
     * onContextItemSelected as the entries above.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_ITEM = 11;
    private static final int DOWNLOAD_CONTEXT_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_ITEM = 13;
    private static final int PLAY_TRACK_CONTEXT_ITEM = 14;
    private static final int PLAY_CONTEXT_ITEM = 15;
    private static final int PAUSE_CONTEXT_ITEM = 16;
    private static final int STOP_CONTEXT_ITEM = 17;
    private static final int RESET_TRACK_CONTEXT_ITEM = 18;
    private static final int REMOVE_FROM_CACHE_CONTEXT_ITEM = 19;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the static callback classes
     * at the end pass the literal values 2 and 3, so these constants must keep those values.
     */
    private static final int TRACK_INFO_PROGRESS = 3;

    // Preferences
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's own preferences from getPreferences: savePlaybackState writes all
     * three, and refreshAdapter reads PREF_LIST_INDEX to restore the scroll position.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Activity request codes

    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Permission request codes
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * Storage permission request codes; each maps to one RingtoneManager type in
     * handleStoragePermission and onRequestPermissionsResult. They reuse the values 1 to 3 of the
     * context menu groups, but each set is only compared within its own callback.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;

    // ----------------------------------------------------------------------------------------------------

    // Class variables
    private static boolean enabledFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; it is used by
     * isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    // ----------------------------------------------------------------------------------------------------

    // Instance variables
    int defaultColor = -1;
    /**
     * pendingRequestCode and pendingRingtoneType remember a ringtone request across the settings
     * screen and the permission dialogs, with -1 meaning none. pendingRingtoneType receives the
     * track position passed from onContextItemSelected, and setRingtoneFromTrack uses it as the
     * track index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private boolean cacheBound;
    private CacheBinding pendingLoader;
    /**
     * Created with the activity on the main thread, so the track info runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1; consumed by the service
     * connection or by refreshAdapter, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private LocalBroadcastManager localBroadcast;

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver below is registered with this local broadcast manager, which delivers
        // only broadcasts sent within this app's process.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111187_activity_title);

        // Set up the control panel
        // Inflate the requested music controls if necessary
        ViewStub musicPanelStub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById returns null once the stub has been replaced, so inflation happens only on
        // the first pass; setInflatedId(NO_ID) keeps the panel's own id, and the stub is hidden if
        // inflation yields nothing.
        if (musicPanelStub != null) {
            musicPanelStub.setLayoutResource(R.layout.radio_controls);
            musicPanelStub.setInflatedId(View.NO_ID);
            View controlPanel = musicPanelStub.inflate();
            if (controlPanel == null) {
                musicPanelStub.setVisibility(View.GONE);
            }
        }

        // Set up the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The activity handles clicks for play, pause and stop itself; onClick tells them apart by
        // view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Set up the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up the stop button
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Find the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout of itself when the adapter changes; the
        // adapter is attached later by refreshAdapter, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor stays -1 until the accent color is read here; it is later passed to
        // AppInfo.getAppName when a share message falls back to the app name.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info dialog contents, the status text and the playlist refresh flags
        // after recreation; the keys must match those written in onSaveInstanceState, including
        // the spelling of LastBad7Html.
        if (savedInstanceState != null) {
            // Restore the previous state of the activity
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info lookup was running, which below makes the
            // playlist load use a max age of 0.
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the playlist status
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These flags let onCreateOptionsMenu decide whether the refresh item exists and
            // whether its action view must be expanded again.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start; after recreation it is forced to -1 so
            // a rotation does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on a fresh launch that did not come from the
        // notification; the service connection or refreshAdapter clears it after the first
        // decision.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // Set up the playlist
        if (!Radio111187_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is requested from it and arrives
            // later through PlaylistManagerReceiver; otherwise the playlist is built here from the
            // file, title, description and type arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111187_track_types, R.array.Radio111187_track_files);
            if (playlistExpandable) {
                // We need to load it
                refreshNeeded = true;
                // 86400000 ms is 24 hours; while a track info dialog or lookup is being restored,
                // 0 is passed instead.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio111187/radio_playlist_482854_504518_111187";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Radio111187_track_files,
                        R.array.Radio111187_track_titles,
                        R.array.Radio111187_track_descriptions,
                        R.array.Radio111187_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle mode comes from the stored PLAYLIST_MODE preference when present, as
                // resolved by currentPlaylistMode; repeat starts OFF.
                tracks.shuffleMode = currentPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // This is the last id assignment before build, so the built playlist carries the
                // class name as its id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // With a load or expansion still running, the flags are recomputed only on a fresh
            // start, and the refresh action is shown again if expansion is under way; the result
            // arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111187_track_types, R.array.Radio111187_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio111187_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Context context = this;
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme rather than from a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains an instance across a configuration change; onPause resets
        // it to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start, so a mode changed elsewhere applies after returning to this screen.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the playback service if necessary.
        if (!serviceBound && !serviceStarting) {
            // Start the service if it isn't already
            serviceStarting = true;

            // serviceStarting blocks a second bind while this one is pending; onServiceConnected
            // later sets serviceBound. BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for relevant broadcasts from the service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once per start, guarded by its field, and
            // unregistered and nulled in onStop so the next onStart registers a fresh one.
            final IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Results of the load, expand and save requests sent to Radio111187_PlaylistManager
            // arrive as these broadcasts.
            final IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the controls
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saving the item being looked up lets onCreate see that a lookup was running and restart
        // it when the progress dialog is restored.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the list position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saving goes through savePlaylist, which replaces the manager's current playlist, so it
        // is skipped while the manager is loading or expanding and that slot holds its result.
        if (playlistExpandable && !Radio111187_PlaylistManager.isLoadingOrExpanding(this)) {
            // Save the playlist if it's expandable and no load or expansion is running
            savePlaylist();
        }

        // doInBackground checks isCancelled between items, so cancelling here stops the sync at
        // the next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playback service if necessary
        if (serviceBound || serviceStarting) {
            // Unbinding covers a bind that has not connected yet as well as a connected one, since
            // both flags are checked.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Clean up
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The activity is going away. Release our references.
        trackTitleView = null;
        // trackTitleView is dropped so updatePlaybackUi fetches the title from the service again;
        // progressUpdater may be pending on either the time view or the seek bar, so both are
        // cleared.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Collapses the refresh action view if the menu item exists and clears refreshPending.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped activity, an EXPANDED manager status triggers a new expansion and
        // a SAVED status reloads the file with a 24 hour max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111187_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio111187_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentList = getResources().getStringArray(R.array.activity_000_classes);
        return parentList;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----------------------------------------------------------------------------------------------------

    // Implement the OnClickListener callback
    @Override
    public void onClick(View v) {

        // Clicks are dispatched by view id; play, pause and stop do nothing until the service is
        // connected.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            // The activity's playlist is handed to the service before the PLAY intent, so
            // TRACK_INDEX refers to it; with no playlist the index sent is 0.
            if (audioService != null) {
                // Play the current track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause the current track
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the playing track
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this same playlist; otherwise
            // only the local current index moves and the list is redrawn to mark it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Back up to the previous item
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advance to the next item
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            ShuffleMode mode = currentPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL)
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
            // mode the cycle starts from OFF, so the first tap gives ONE_TRACK.
            RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // Play the track
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which is how
        // onContextItemSelected finds both again.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Track info is offered only for an existing item; a null item gets the generic menu title
        // and only the optional entries below.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_ITEM, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each optional entry depends on its allowed flag; the ringtone entry also needs
        // telephony, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(SET_RINGTONE_CONTEXT_ITEM, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION_SOUND_CONTEXT_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SET_ALARM_SOUND_CONTEXT_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_CONTEXT_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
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

        // The refresh item exists only when refreshNeeded is set; refreshMenuItem is what
        // showRefreshAction and hideRefreshAction expand and collapse, and a refresh requested
        // before the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem items) {
        // handled stays false for the repeat items when there is no playlist, so the superclass
        // sees them.
        boolean handled = false;

        switch (items.getItemId()) {
            // This item shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The message comes from the service's now-playing text plus the current item's
            // shareable uri, else from the playlist's current item through formatNowPlaying, else
            // from the app name. For example, now-playing text Song and uri U give listening_to of
            // Song, a space, then U.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, so an idle service yields
                    // at most the uri.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String stationName = AppInfo.getAppName(this, defaultColor);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The share intent is plain text only; R.id.stop here is the options item and sends
            // the same STOP action as the panel's stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // State is saved before the refresh so the scroll position and current index are
                // stored before the expansion replaces the playlist.
                savePlaybackState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(items);
        }

        return handled;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the position set in onCreateItemContextMenu; an entry with id -1 goes
        // straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupItem = item.getGroupId();
            switch (groupItem) {
                // The item is stored and the progress dialog shown; onPrepareDialog for
                // TRACK_INFO_PROGRESS starts the actual lookup from pendingItem.
                case TRACK_INFO_CONTEXT_ITEM:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            pendingItem = trackInfoItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;

                // On API 23 and later the app must first be allowed to write system settings; the
                // request code and position wait in the pending fields until the settings screen
                // or the permission dialog answers.
                case SET_RINGTONE_CONTEXT_ITEM:
                    if (ringtoneAllowed) {
                        // Request permission to write system settings
                        if (canWriteSettings()) {
                            handleStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                        }
                        return true;
                    }
                    break;

                case SET_NOTIFICATION_SOUND_CONTEXT_ITEM:
                    if (notificationAllowed) {
                        // Request permission to write system settings
                        if (canWriteSettings()) {
                            handleStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, itemId);
                        }
                        return true;
                    }
                    break;

                case SET_ALARM_SOUND_CONTEXT_ITEM:
                    if (alarmAllowed) {
                        // Request permission to write system settings
                        if (canWriteSettings()) {
                            handleStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, itemId);
                        }
                        return true;
                    }
                    break;

                // A share intent is started only for an existing item; formatNowPlaying returns an
                // empty string for an item with neither title nor uri, and the app name is used
                // instead.
                case SHARE_CONTEXT_ITEM: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    String stationName = AppInfo.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Live streams and items that are not downloadable fall through to the break and
                // are reported as handled without action.
                case DOWNLOAD_AND_PLAY_CONTEXT_ITEM:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps it from matching an
                            // earlier one with the same action, whose old extras would otherwise
                            // be kept under flag 0.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // Intent that starts playback once the download is ready
                            Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111187_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                            }
                            // The play intent carries a second PendingIntent asking the manager to
                            // load Radio111187_playlist.json, along with the playlist id and
                            // manager prefix, so the service can reach this playlist when the play
                            // intent fires.
                            Intent loadIntent = Radio111187_PlaylistManager.createLoadIntent(this, "Radio111187_playlist.json");
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // AUTOPLAY set and the play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent addToCache = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addToCache.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                    addToCache.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    addToCache.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(addToCache);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Same path as download-and-play, but with AUTOPLAY false and no play intent.
                case DOWNLOAD_CONTEXT_ITEM:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download a copy of the selected track
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                Intent addToCache = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addToCache.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                addToCache.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                startService(addToCache);
                                return true;
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_CONTEXT_ITEM:
                    // Cancelling needs a bound cache service; unlike download and removal it has
                    // no intent fallback.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both play codes play the selected position through playTrack.
                case PLAY_TRACK_CONTEXT_ITEM:
                case PLAY_CONTEXT_ITEM: {
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case PAUSE_CONTEXT_ITEM:
                    // Pause and stop act only when the service holds this playlist and the
                    // position is its current track; auto-start is turned off before the intent is
                    // sent.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case STOP_CONTEXT_ITEM:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case RESET_TRACK_CONTEXT_ITEM:
                    // The current track of this playlist is stopped and its saved progress zeroed;
                    // any other track only has its progress zeroed, which needs a bound cache
                    // service. The list is redrawn when something changed.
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

                case REMOVE_FROM_CACHE_CONTEXT_ITEM:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent removeFromCache = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeFromCache.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                startService(removeFromCache);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break out of the switch without acting still report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState from
                        // recording the dialog and onPrepareDialog from refilling it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return trackInfoDialog;

            case TRACK_INFO_PROGRESS: {
                // Cancelling stops the running lookup and removes the dialog so the next
                // showDialog creates it afresh; once the lookup has answered, metadataTask is null
                // and the cancel does nothing further.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // onPrepareDialog runs on each showDialog and when a managed dialog is restored after
        // recreation, so the views are refilled from the trackInfo fields every time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title is shown as track_has_no_title.
                        String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle;
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider line and text together when
                    // non-empty and hides all three otherwise; album, year, stream info and
                    // description repeat the pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // trackInfoShoutcast holds the multi-line stream statistics built by
                    // showTrackInfo, or an empty string for other tracks.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is the restored value or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Showing the progress dialog is what starts the lookup; because this also runs when
            // the dialog is restored, a lookup interrupted by recreation starts again from the
            // saved pendingItem.
            case TRACK_INFO_PROGRESS: {
                AudioItem trackInfoItem = pendingItem;
                // Without an item, TrackInfoErrorRunnable removes this dialog and shows
                // unable_to_get_track_info.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // For a live stream whose uri equals lastBadHtml, the network is skipped and the
                // dialog opens with empty stats.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        pendingItem = trackInfoItem;
                        StreamInfoListener listener = new StreamInfoListener(this, trackInfoItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        // Same HTML as the last failure, so show empty stats
                        showTrackInfo(trackInfoItem, ShoutcastStats.empty());
                    }
                } else {
                    pendingItem = trackInfoItem;
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, trackInfoItem);
                    // Asset tracks are opened from the app's assets under the playlist folder:
                    // folder radio and uri a.mp3 open radio/a.mp3, while a null or empty folder
                    // uses the uri alone.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            // Get the filename
                            String filename = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // Open the file from the assets
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // A missing asset still opens the info dialog through
                            // NoTrackInfoRunnable, with only the title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new NoTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Create a metadata task and launch it
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        // Tracks that are neither live streams nor assets are read from their uri
                        // by RemoteInfoTask.
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // A lookup still running would otherwise call back into a destroyed activity, so it is
        // cancelled and pendingItem dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the system write-settings screen returns, the grant is re-checked with
        // canWriteSettings instead of reading resultCode; if granted the stored request continues
        // with the storage permission, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code maps to its RingtoneManager type, and pendingRingtoneType here is the
        // track position stored by handleStoragePermission. The pending fields are cleared
        // whatever the outcome.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch color, so the control panel keeps its background, but the text color
        // is still applied below.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Get the control panel
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // Set the control panel background color
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    // ----------------------------------------------------------------------------------------------------

    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when we've bound to the service.
            audioService = ((ServiceBinder<AudioService>) service).serviceReference.get();
            // If the binder's reference yields null, audioService stays null and the UI and
            // playlist steps below are skipped by their null checks.
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the blinking time display when the service is paused on this playlist.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure that we're using the latest version of the playlist.
            if (playlist != null && audioService != null) {
                // An empty service gets this playlist without starting; if it already holds the
                // same playlist, the activity adopts the service's instance so its current index
                // and state drive the list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoPlayTrack is played at once, while the fallback plays track 0
                // only when the service is stopped or paused on another playlist, so playback
                // already under way is not restarted.
                if (autoPlayTrack >= 0) {
                    // Play the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // audioService keeps its last value here; only the bound flag changes.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is,
            // its process crashed. This is not called when the user unbinds from the service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at audio_cache.dat, then calls loadIfNotMissing with this
            // activity's own cache file name.
            audioCacheService = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111187_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // pendingLoader is dropped together with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // ----------------------------------------------------------------------------------------------------

    private String formatNowPlaying(AudioItem item) {
        // Builds title (artist, album, year) from the non-empty parts, appends the uri when
        // shareable and wraps the result in listening_to. For example title Song, artist Band, no
        // album and year 1999 give Song (Band, 1999); a title with no metadata gives just Song.
        String formatted = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String metadata = "";
                if (hasArtist || hasAlbum || hasYear) {

                    // Generate the track's metadata (artist name, album name, and year)
                    metadata += title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                } else {
                    metadata = title;
                }

                // Generate the final track information
                if (item.hasShareableUri()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
                formatted = metadata;
            } else {
                // The item has no title. Use the raw stream if it's available
                String raw = item.uri;
                // An item with neither title nor uri, or a null item, yields an empty string,
                // which callers replace with the app name.
                if (raw != null && raw.length() > 0)
                    formatted = item.uri;
            }
        }
        // A non-empty result goes through R.string.listening_to.
        if (formatted.length() == 0)
            return formatted;
        formatted = getString(R.string.listening_to, formatted);
        return formatted;
    }

    /**
     * Stores the request first, because the permission answer arrives later in
     * onRequestPermissionsResult and must find the request code and track position there.
     */
    private void handleStoragePermission(int permissionRequestCode, int ringtoneType) {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = ringtoneType;
        // Without the storage permission the action is deferred: the system answer arrives with
        // the same request code, so the pending fields stay set until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; only OK requests the
            // permission, and negative, other buttons or cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio111187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
            return;
        }
        // Permission already held: the action runs at once and the pending state is cleared.
        switch (permissionRequestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
                setRingtoneFromTrack(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;

    }

    // ----------------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load Radio111187_playlist.json with maxAge as
        // MAX_AGE_MILLISECS; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
        // which triggers refreshPlaylist.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.action.LOAD", null, this, Radio111187_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111187_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // ----------------------------------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final ShoutcastStats knownStats) {
        // Clearing the task before posting means a cancel of the progress dialog from now on finds
        // no task to stop.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work runs on the handler's thread, the main thread, whatever thread the
            // listener called from.
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(TRACK_INFO_PROGRESS);

                    String streamInfo;
                    // knownStats is compared by reference with ShoutcastStats.empty(), the value
                    // onPrepareDialog passes for a repeated bad uri. Example: item title Radio and
                    // song title Tune give Radio, two line separators, then Tune; an empty song
                    // title leaves just Radio.
                    if (knownStats != null && knownStats != ShoutcastStats.empty()) {
                        // Add the track info
                        String separator = System.getProperty("line.separator");
                        // If the ShoutCast stream does not send track info, we don't want to display it.
                        trackInfoTitle = knownStats.getSongTitle().length() > 0 ?
                                item.title + separator + separator + knownStats.getSongTitle() :
                                item.title;

                        // Add the stream info
                        String status = getString(knownStats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // A status of 0 is shown as offline and any other value as online,
                        // followed by listener counts, peak, maximum and bitrate, one per line.
                        streamInfo = status + separator +
                                getString(R.string.metadata_current_listeners, knownStats.currentListeners, knownStats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, knownStats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, knownStats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, knownStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    }

                    // Stream dialogs carry no artist, album or year; the description comes from
                    // the playlist item.
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void cancelTrackInfoTask() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the view; package-private because the static callback classes
     * below write them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The same click listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is made visible: pause while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlaying = false;
        if (playing && isPlayingPlaylist()) {
            showPlaying = true;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri never counts as new, so a live stream without a uri goes straight to empty stats.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * pendingItem is the item whose info is being fetched and metadataTask the running lookup;
     * both are cleared when the lookup answers or is cancelled. lastBadHtml is volatile so a write
     * from another thread is seen by the UI thread.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    // True if the configuration is changing.
    private boolean retainingInstance;
    // The list of media items.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshPending records a refresh action requested while refreshMenuItem was missing;
     * refreshNeeded decides whether the refresh item exists at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * Returns radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Publishes a playlist built without tracks but with the current shuffle mode and the class
     * name as id (the second id assignment replaces the first), then sends the resource array ids
     * for expansion with SAVE_AFTER_EXPANDING and shows the refresh action until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111187_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio111187/radio_playlist_482854_504518_111187";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111187_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111187_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111187_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111187_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111187_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111187_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter.ItemClickListener listener = this;
        // The adapter is created once; later calls swap in the new playlist so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter((Context) this, (PlaylistAdapter.ItemClickListener) listener, (PlaylistAdapter.ContextMenuListener) this, (Playlist) playlist, R.layout.audio_list_row_radio111187));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position stored by savePlaybackState, or the top when none was
        // stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Auto-play waits until both playlist and service exist; here even an explicit
        // AutoPlayTrack plays only when the service is stopped or paused on another playlist, and
        // both requests are consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A fixed preferences name, so any code opening the same name shares PLAYLIST_MODE and
        // REPEAT_MODE with this screen.
        String preferencesName = "com.fenvanix.washingtonusa.AudioActivity";

        // Get the preferences
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant. Without a stored value the playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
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

    private void savePlaybackState() {

        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0; commit writes
            // synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            // Get the player preferences
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether or not it is currently playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package; the
                                // answer is read in onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                permissionIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text rather than queue separate
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A text color other than -1 comes from the swatch; -1 falls back to the toolbar theme's text
     * color, and the field keeps its previous value when the theme attribute is missing.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor != -1) {
            this.toolbarTextColor = toolbarTextColor;
        } else {
            int uiTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (uiTheme != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, uiTheme));
            }
        }

        // derivedTextColor starts as the text color and becomes the theme's secondary color for it
        // when the toolbar theme exists.
        this.derivedTextColor = this.toolbarTextColor;
        int uiTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (uiTheme != 0) {
            this.derivedTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, uiTheme), this.toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones; each failure shows its own toast and nothing is
     * started.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // Make sure that External Storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; a ringtone on a device without
                    // telephony is refused as well.
                    if (item.type.isLiveStream()) {
                        // Set the error and show an alert
                        String errorMessage;
                        errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its result is broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    // Could not get the selected item
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                // The playlist is unavailable
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            // Set the error and show an alert
            String errorMessage;
            errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached in currentTimeView.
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
     * The current index is set even when nothing can be played yet, so the list shows the
     * selection.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Verify that the adapter has been created.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so before refreshAdapter has attached one nothing is
        // sent to the service.
        AudioItem item = null;
        if (recyclerAdapter != null) {
            item = (AudioItem) recyclerAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // Play the selected item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Connect to the service and begin showing the status
            trackTitleView = null;
            // trackTitleView is nulled so updatePlaybackUi fetches the title again; when not
            // bound, binding with the PLAY intent lets onServiceConnected update the UI instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text so onSaveInstanceState can store it and the Stopped and
     * now-playing handlers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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

    // Brings the service's playlist in line with the given playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds another instance of the same playlist, the current index is carried
        // over: the service's index when it still points at the service's current item, else that
        // item's position in newPlaylist by item, then by uri. Example: service index 4 no longer
        // matching, current item at 6 in newPlaylist, gives index 6; an invalid index is not
        // applied. A different playlist returns without handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list rows reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The time view is forced visible so a stop never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // The current playlist, or null if the playlist could not be restored.
    private Playlist playlist;
    // Persist toolbar colors
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int derivedTextColor = -536870913;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Registered in onStart and removed in onStop, so it sees service broadcasts only while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another playlist leaves this UI unchanged.
            if (!isPlayingPlaylist())
                return;

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                // Update the play/pause buttons
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // valueOf needs a STATE extra that names a PlaybackState constant.
                switch (state) {
                    // Preparing shows the pause button and resets progress before any position
                    // arrives; Playing refreshes the UI and restarts progressUpdater through
                    // updatePlaybackUi.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Show the playback progress
                if (seekBar != null) {
                    // The position extra defaults to 0 and is formatted by TimeFormatter for the
                    // time view.
                    int newPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the radio status
                String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text is blanked
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // Show the message
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Animation
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible while paused; stopBlinking
        // forces it visible again.
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private String statusText;

    private View trackInfoView;

    private MenuItem refreshMenuItem;

    // True if we're allowed to use the set ringtone feature
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Reads the position from the service and shows it, using 0:00 when the service reports -1.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int newPosition = -1;
                if (seekBar != null) {
                    newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself every 1000 ms while playing; once playback stops it is not
                    // reposted, and updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(newPosition));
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

    // The audio manager service, or null if the service is not bound.
    private AudioService audioService;
    // True if we're bound to the service.
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private Radio111187.CacheSyncTask cacheTask;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Reconciles the cache service's records for each playlist item with files on disk and with
     * the service's playback state, off the UI thread; onPostExecute redraws the list when
     * anything changed. It reads the activity's fields directly, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111187 activity;

        CacheSyncTask(Radio111187 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean hasChanged = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Without cache availability no file is treated as existing, so downloaded entries
                // are reset below.
                boolean isCachingEnabled = NetworkUtils.isCacheAvailable();
                boolean keepQueued = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean uiMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With a different playlist in the service, AudioItem.empty() stands in for
                    // the current item, so no row matches it.
                    AudioItem uiItem = uiMatches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int mediaItems = this.activity.playlist.size();

                    for (int i = 0; i < mediaItems && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(uiItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry whose file is missing, or cannot be checked,
                                // is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File fileref = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (fileref.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the downloaded flag is
                                    // repaired either way: the flag is set if the file exists,
                                    // otherwise the state returns to NONE.
                                    boolean fileExists = false;
                                    if (isCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File fileref = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (fileref.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when NetworkUtils allows
                                // downloads, except live streams and items that are not
                                // downloadable.
                                if (keepQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is reset to STOPPED.
                                    if (!uiMatches || !matches) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (uiMatches && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    int mediaItems = this.activity.playlist.size();

                    for (int i = 0; i < mediaItems && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File fileref = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (fileref.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File fileref = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (fileref.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because AsyncTask is used raw, with Object as result type.
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!this.isCancelled() && hasChanged && this.activity.recyclerView != null) {
                // Update the list
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playAfterRefresh is computed before the playlist field is replaced, so it
                // compares the service's playlist with the old one; it is also true when the
                // service holds none.
                boolean playAfterRefresh = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playAfterRefresh = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Get the loaded playlist
                RepeatMode repeatMode = RepeatMode.valueOf(
                        getPlayerPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // The stored REPEAT_MODE defaults to OFF, and shuffle comes from
                // currentPlaylistMode.
                ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio111187_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored repeat and shuffle modes, overriding
                    // whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first gives the new playlist the service's current index before the
                    // list is drawn and the playlist saved.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // playAfterRefresh can only be true when audioService was non-null above, so
                    // the service call is reached only with a service.
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Animate the display
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                refreshPlaylist();

            } else if ("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except the expand request already asked for saving, and the
                // refresh action is hidden afterwards even when no playlist came back.
                boolean playAfterRefresh = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playAfterRefresh = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Get the expanded playlist
                RepeatMode repeatMode = RepeatMode.valueOf(
                        getPlayerPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist expandedPlaylist = Radio111187_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden regardless of the result, so the refresh action cannot stay expanded.
                hideRefreshAction();

            } else if ("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by collapsing the refresh action;
                // valueOf needs a STATUS naming a PlaylistStatus constant.
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            // Do nothing
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void showRefreshAction() {
        // Without the menu item the request is remembered in refreshPending, and
        // onCreateOptionsMenu expands the action once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapsing is skipped without the menu item, but refreshPending is cleared either way so a
     * later menu does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    // ----------------------------------------------------------------------------------------------------

    private void updatePlaybackUi() {

        // Nothing changes unless the service holds this playlist.
        if (audioService != null && isPlayingPlaylist()) {

            // Update the player state if we have a track
            if (audioService.hasCurrentTrack()) {

                // Update the title
                if (trackTitleView == null) {
                    // The title is taken from the service only when trackTitleView is null, after
                    // onStop or playTrack cleared it or before its first lookup.
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                // Update the position
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending progressUpdater even when
                    // this runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist itself is handed over
        // through setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111187.PlaylistManager.action.SAVE", null, this, Radio111187_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111187_playlist.json");
        Radio111187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates both the local and the service's playlist and stores PLAYLIST_MODE, which
     * currentPlaylistMode reads for later playlists; menu items pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        // Save the playlist mode in preferences
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly; the stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to later loaded playlists.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode in preferences
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Shows the track info dialog without retrieved track details
     * 
     */
    static final class NoTrackInfoRunnable implements Runnable
    {
    	/**
    	 * Runs on the activity's handler; removeDialog(3) and showDialog(2) refer to
    	 * TRACK_INFO_PROGRESS and TRACK_INFO_DIALOG.
    	 */
    	final Radio111187 owner;
    	final AudioItem audioItem;

    	NoTrackInfoRunnable(final Radio111187 owner, final AudioItem audioItem)
    	{
    		this.owner = owner;
    		this.audioItem = audioItem;
    	}

    	@Override
    	public final void run()
    	{
    		// The progress dialog goes first and the task is cleared, so the info dialog opens at
    		// the top with only title and description.
    		owner.removeDialog(3);
    		owner.cancelTrackInfoTask();
    		owner.resetTrackInfoDialog();
    		owner.trackInfoTitle = audioItem.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = audioItem.description;
    		owner.resetTrackInfoDialog();
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    	}
    }

    /**
     * Handles responses to StreamInfoTasks
     * 
     */
    static final class StreamInfoListener implements StreamInfoTask.Listener
    {
    	final Radio111187 owner;
    	final AudioItem audioItem;

    	StreamInfoListener(final Radio111187 owner, final AudioItem audioItem)
    	{
    		this.owner = owner;
    		this.audioItem = audioItem;
    	}

    	@Override
    	public final void onResult(final ShoutcastStats shoutcastStats)
    	{
    		// showTrackInfo clears the task and posts the dialog work to the handler.
    		owner.showTrackInfo(audioItem, shoutcastStats);
    	}

    	@Override
    	public final void onError(final String html, final int errorCode)
    	{
    		// Only error codes -3 and -1 record the html in lastBadHtml, which makes the next
    		// lookup of the same uri show empty stats without a network request.
    		switch (errorCode)
    		{
    			case -3:
    			case -1:
    				owner.lastBadHtml = html;
    				break;
    			default:
    				break;
    		}
    	}
    }

    /**
     * Removes the progress dialog and reports that no track info could be retrieved
     * 
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	final Radio111187 owner;

    	TrackInfoErrorRunnable(final Radio111187 owner)
    	{
    		this.owner = owner;
    	}

    	@Override
    	public final void run()
    	{
    		// Removes the progress dialog (id 3) and reports unable_to_get_track_info.
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Shows the track info dialog once track details have been retrieved
     * 
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
    	final Radio111187 owner;
    	final AudioItem audioItem;

    	TrackInfoLoadedCallback(final Radio111187 owner, final AudioItem audioItem)
    	{
    		this.owner = owner;
    		this.audioItem = audioItem;
    	}

    	@Override
    	public final void onTrackInfo(final TrackInfo trackInfo)
    	{
    		// Closes the progress dialog and clears the task before filling the fields, so the
    		// dialog shows the new values.
    		owner.removeDialog(3);
    		owner.cancelTrackInfoTask();
    		owner.trackInfoTitle = audioItem.title;
    		// A null TrackInfo still opens the dialog, with empty artist, album and year.
    		if (trackInfo != null)
    		{
    			owner.trackInfoArtist = trackInfo.artist;
    			owner.trackInfoAlbum = trackInfo.album;
    			owner.trackInfoYear = trackInfo.year;
    		}
    		else
    		{
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = audioItem.description;
    		owner.resetTrackInfoDialog();
    		owner.showingTrackInfo = true;
    		owner.resetTrackInfoDialog();
    		owner.showDialog(2);
    	}
    }
}
