package com.fenvanix.washingtonusa;

import android.Manifest;
import android.app.AlarmManager;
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
 * Besides being the screen, it is the click listener for the control buttons and, through
 * PlaylistAdapter, receives row clicks and context-menu creation for each row, so user input
 * arrives at onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio111186 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 so onCreate assigns it from AppInfo.getAccentColor on first creation; the value
     * is later handed to AppInfo.getAppName when share text has to fall back to the app name.
     */
    int stationIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The sound type waiting on a permission answer, one of the PERMISSION_REQUEST_WRITE_STORAGE_*
     * codes 1 to 3; -1 means nothing is pending. It and pendingTrackIndex are set together and
     * reset together on grant, refusal and cancel.
     */
    private int pendingSoundType = -1;
    /**
     * List position of the track waiting to become a sound, paired with pendingSoundType;
     * onActivityResult retries only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Created lazily by showToast and then reused, so a shuffle or repeat message replaces the
     * text of the one toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Set when the binding connects and cleared in onDestroy; nearly every playback path checks it
     * for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt uses
     * it to choose between binding and just redrawing.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that never connected.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; its
            // get may yield null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws title, time and buttons from the service first, so a screen reopened during
            // playback shows the live state before any list handover.
            updatePlaybackUi();
            if(audioService != null) {
                // A service already paused on this very list restarts the flashing time readout
                // that a Paused broadcast would otherwise have started.
                if(isPlaylistActive()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service with no list, or an empty one, takes this screen's list;
                    // player type 3 and autostart off keep the handover from starting playback by
                    // itself.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When both lists are the same playlist, the screen adopts the service's
                        // instance, so the rows show its current index and player state, and the
                        // adapter is re-pointed at it.
                        boolean refreshNeeded = playlist.isSamePlaylist(servicePlaylist);
                        if(refreshNeeded) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // Runs the autoplay that onCreate or refreshPlaylistAdapter could not start
                    // before the service was bound. An explicit AutoPlayTrack index takes
                    // precedence over starting at track 0, which starts only when the service is
                    // stopped, or paused on another list. Both flags are consumed so it runs once.
                    if(autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        shouldAutoPlay = false;
                    } else if(shouldAutoPlay) {
                        if(audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // calls made afterwards still reach that object.
            serviceBound = false;
        }

    };

    private CacheBinding cacheMonitor;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection: the service comes out of the binder's
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111186_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }

    };

    /**
     * Local broadcasts stay inside this app; onStart registers the three receivers below with it
     * and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered, which is how onStart avoids registering the
     * same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Turns the audio service's state, position, title and error broadcasts into changes of the
     * title line, time readout, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's list, so playback
            // started from another list cannot change this screen's controls.
            if(!isPlaylistActive()) {
                return;
            }
            if("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a null or unknown name, so the STATE extra must be the
                // exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    case Paused:

                        // Paused shows the play button, then starts the blinker that flashes the
                        // time readout until another state stops it.
                        updatePlayPauseButtons(false);

                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    case Preparing:

                        if(audioService != null) {
                            // While a track prepares, its title comes from the service, the pause
                            // button shows, and the position resets to 0:00 before the first
                            // position broadcast arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null) {
                            if(currentTimeView != null) {
                                // After stopping the blinker the time view is forced visible,
                                // because the blinker may have stopped on a tick that hid it.
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:

                        if(seekBar == null) {
                            // The seek bar is looked up lazily here because onStop sets the field
                            // to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if(titleBlinker != null) {
                            if(currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already holds the no-track text,
                        // which then stays on screen.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // updatePlaybackUi also reschedules progressUpdater one second ahead,
                        // which keeps the time readout ticking during playback.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null) {
                            if(currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                }
                // After any state change every row is redrawn, so the rows' play and pause markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION value, 0 when absent, moves the seek bar and is formatted by
                // TimeFormatter for the time text; without a seek bar only the text changes.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track text. A real title is shown as empty
                // instead when the service is stopped and the current title is not the no-track
                // text, so a stopped player does not display an old track name.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if(audioService != null) {
                        if(audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries a message.
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the screen's
     * list, a missing file triggers expansion from resources, and an expansion error ends the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean refreshPlaylist;
                // Decided before the list is replaced: without a service nothing is pushed, a
                // service with no list gets the new one, and a service on this screen's list is
                // moved to the new one; a service on another list is left alone.
                if(audioService == null) {
                    refreshPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null) {
                        refreshPlaylist = true;
                    } else {
                        boolean onSameList = servicePlaylist.isSamePlaylist(playlist);
                        refreshPlaylist = onSameList;
                    }
                }
                // With nothing stored the default name is OFF; any stored value must be a
                // RepeatMode constant name or valueOf throws.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlaylistOrder();
                // A null list from the manager leaves everything on screen as it was.
                Playlist newPlaylist = Radio111186_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat comes from the stored REPEAT_MODE and the order from
                    // getPlaylistOrder, whatever the loaded file held.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    // The service gets the list first so it keeps its current track, then the rows
                    // are rebuilt from it and the list is written back through the manager.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if(refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // As in onServiceConnected, the flashing time restarts when the service is
                    // paused on the new list.
                    updatePlaybackUi();
                    if(audioService != null) {
                        if(isPlaylistActive()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that request also turns on the refresh indicator.
                requestPlaylistExpand();
            } else if("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request already asks the manager to save after expanding.
                boolean refreshPlaylist;
                if(audioService == null) {
                    refreshPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null) {
                        refreshPlaylist = true;
                    } else {
                        boolean onSameList = servicePlaylist.isSamePlaylist(playlist);
                        refreshPlaylist = onSameList;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist newPlaylist = Radio111186_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if(refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator ends whether or not the expanded list could be read.
                hideRefreshProgress();
            } else if("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws for an unknown name; of the three statuses only
                // ERROR_EXPANDING changes the screen, by ending the refresh indicator.
                final String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not equal to the screen's current list, its current
                // index is carried over to the new list; if it is a different playlist altogether
                // the service is left untouched.
                if(!servicePlaylist.equals((Object) playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item there matches the item it
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI; e.g. a track at old index 4 that now
                    // sits at index 2 makes 2 the new current index.
                    int current = servicePlaylist.getCurrentIndex();
                    if(current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if(serviceTrack != null) {
                            current = newPlaylist.indexOf(serviceTrack);
                            if(current == -1) {
                                current = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or past the new list's end is not applied, and the new list
                    // keeps its own current index.
                    if(newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes over the service's player state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * This screen's list; null until it is built from resources or arrives from the manager. It
     * can be swapped for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Whether the resource arrays describe a list that the playlist manager must expand; it
     * decides between loading a saved file and building the list directly, and survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that did not come from the notification; cleared once autoplay
     * has been tried with a bound service.
     */
    private boolean shouldAutoPlay;
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These fields hold what the track info dialog shows; onSaveInstanceState stores them and
     * onCreate reads them back so a recreated dialog shows the same text.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a stream URI in isNewMetadataHtml and kept across recreation; while it is null
     * every non-null URI counts as new.
     */
    volatile String lastMetadataHtml;
    /**
     * The running track info lookup; cancelling the progress dialog or destroying the screen
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, and finding it on restore
     * makes onCreate treat a lookup as still in progress.
     */
    AudioItem pendingItem;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time readout between visible and invisible, so it flashes while paused;
     * stopping can leave it hidden, which is why callers set it visible after stop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored, and the receivers compare it with the no-track text.
     */
    private String statusText;

    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for while no menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean refreshInProgress;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; reset to -1 once
     * used.
     */
    private int autoPlayTrackIndex = -1;

    private int lastRotation = -1;

    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Lower-cases the type, so the name is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio111186_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper, passing the fixed string "material".
     */
    @Override
    protected boolean isParentReachable() {
        String s = "material";
        return themeChecker.isReachable(this, s);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the list's player state
     * and current index in this activity's own preferences; commit writes before returning, so
     * refreshPlaylistAdapter reads the new row back.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
            
        }
    }

    /**
     * True only when a service is connected, the screen has a list, and isSamePlaylist says the
     * service's list is that list; receivers, buttons and UI refreshes all check it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if(audioService != null) {
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * A missing telephony manager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does. Ringtone actions are refused on devices without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The list staged here
     * carries only folder, source, order and id; the manager gets the array resource ids to fill
     * it, saves the result to the JSON file and answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio111186_PlaylistManager.class);
        Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111186/radio_playlist_482854_504518_111186";
        expander.source = playlistSource;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander's list is placed in the manager's static slot before the service is started
        // with the intent.
        Radio111186_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111186_track_files);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111186_track_titles);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111186_track_descriptions);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111186_track_types);
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111186_playlist.json");
        expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshProgress();
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the JSON file name; onCreate passes 0
     * while restoring track info and AlarmManager.INTERVAL_DAY (86,400,000 ms) otherwise. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAge) {
        Intent loadIntent = new Intent("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.action.LOAD",
                null, this, Radio111186_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111186_playlist.json");
        loadIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the current list in the recycler, restores the saved scroll row, and then runs pending
     * autoplay if a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        } else {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap the list it shows.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio111186));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // The row stored by savePlaybackState, 0 if none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
              layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service both autoplay flags are left as they are, so onServiceConnected can
        // run them once binding finishes.
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean serviceOnSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track starts only when the service is stopped or paused on another
                // list, so a track already playing is not interrupted; the index is consumed
                // either way.
                if(audioService.isStopped() || (audioService.isPaused() && !serviceOnSameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit track, track 0 starts under the same
                // stopped-or-paused-elsewhere rule, and only while shouldAutoPlay is still set.
                if(!shouldAutoPlay) {
                    return;
                }
                boolean serviceOnSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    playTrackAt(0);
                } else if(audioService.isPaused()) {
                    if(! serviceOnSameList) {
                        playTrackAt(0);
                    }
                }
            }
            // Cleared after any attempt with a service, so autoplay happens at most once per fresh
            // start.
            shouldAutoPlay = false;
        }
    }

    /**
     * Refreshes title, time and buttons from the service, and only when the service is on this
     * screen's list.
     */
    private void updatePlaybackUi() {
        if(audioService != null) {
            if(isPlaylistActive()) {
                if(audioService.hasCurrentTrack()) {
                     // The title is rewritten only when the view reference was dropped, which
                     // playTrackAt and onStop do; otherwise the broadcasts keep it current.
                     if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, shown as 0:00.
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        if(currentTimeView != null) {
                            // Removing before posting keeps a single pending updater, so repeated
                            // calls do not make the readout tick several times a second.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Default ARGB white at alpha 0xdf (223 of 255); replaced once the toolbar theme or swatch
     * supplies a color.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * A text color of -1 means none was given, and the color is read from the toolbar theme
     * attribute; with no such theme the previous textColor stays. The result tints the play, pause
     * and stop icons and colours the title and time text.
     */
    private void applyToolbarTheme(int text) {
        if(text == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = text;
            }
        } else {
            textColor = text;
        }
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            // The accent is the theme's secondary color for the text color, or the text color
            // itself when no toolbar theme is set.
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if(trackTime != null) {
            trackTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 means no color, and the controls keep theirs; the text color is
        // passed on either way.
        if(background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    private static final int NO_POSITION = -1;

    /**
     * Runs on the main looper once a second while the service plays: reads the position, updates
     * seek bar and time text, and posts itself again only if the service is still playing, so it
     * stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != NO_POSITION) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // It posts through whichever view exists, the seek bar first and otherwise
                        // the time view; onStop removes its callbacks from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != NO_POSITION) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * The time view is looked up lazily, so this works after onStop has cleared other view fields;
     * a layout without it ignores the text.
     */
    private void setTimeText(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button is shown only while the service is on this list and show is true; e.g.
        // playback of another list always shows the play button.
        final boolean isDisplayingTimeAndSeekBar = isPlaylistActive() && show;

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isDisplayingTimeAndSeekBar) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isDisplayingTimeAndSeekBar) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index current in the local list, looks the track up through the adapter, hands the
     * whole list to the service and asks it to play that index. It needs the recycler view from
     * onCreate; with no adapter item or no service nothing is sent, though the local index has
     * already moved.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playTrack = null;
        if(playlistAdapter != null) {
            playTrack = (AudioItem) playlistAdapter.getItem(index);
        }
        if(playTrack != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
                this.startService(playIntent);
                // Dropping the title view makes the next updatePlaybackUi rewrite the title from
                // the service.
                trackTitleView = null; // previous reference is not valid
                // If the screen is not bound yet, the play intent itself is used to bind and
                // onServiceConnected redraws later; otherwise the redraw happens now.
                if(! serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Returns false for a null URI and true when the URI differs from lastMetadataHtml; e.g. while
     * lastMetadataHtml is null any non-null URI gives true.
     */
    private boolean isNewMetadataHtml(String url) {
        boolean isNew;
        if(url == null) {
            isNew = false;
        } else {
            isNew = (! url.equals(lastMetadataHtml));
        }
        return isNew;
    }

    /**
     * Clears the pending lookup so a later cancel of the progress dialog finds no task, then swaps
     * the progress dialog for the track info dialog through uiHandler, so the dialog work runs on
     * the main thread whatever thread delivers the stats.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        pendingItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    if(stats != null && stats != ShoutcastStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title from the stats is appended after two line separators;
                        // e.g. title "Station" and song "Tune" become "Station", a blank line,
                        // then "Tune".
                        if(stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        shoutcastInfo = getString(stats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All fields are set before showDialog, because onPrepareDialog reads them to
                    // fill the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadataHtml(item.uri);
                }

            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void stopCheckingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void releaseTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * These codes serve three roles: context-menu group ids, permission request codes and
     * pendingSoundType values, which lets a permission answer be mapped back to the sound type.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_RINGTONE = 50;

    /**
     * Records the request, then makes sure storage can be written. Without the permission it
     * either explains first through a dialog or asks directly, using the type as request code so
     * onRequestPermissionsResult knows which sound to set; with it, the sound is set now and the
     * pending state cleared.
     */
    private void setSoundWithPermission(int type, int itemPosition) {
        pendingSoundType = type;
        pendingTrackIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio111186.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other value sets nothing.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A grant in the first result sets the pending track as the matching sound; a denial, or an
     * empty result from an interrupted request, does nothing. Pending state is cleared for every
     * request code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 the write-settings right has to be granted by the user; earlier releases grant
     * it through the manifest.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to open the system settings screen for this app; the answer comes back in
     * onActivityResult under WRITE_SETTINGS_REQUEST_RINGTONE, and declining clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingSoundType = type;
        pendingTrackIndex = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's entry.
                                manageWriteIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(manageWriteIntent, WRITE_SETTINGS_REQUEST_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * After the settings screen, a granted right re-enters setSoundWithPermission, which then runs
     * the storage permission check; a refusal drops the pending request. The result code is not
     * used, only a fresh canWriteSettings check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST_RINGTONE) {
            boolean canWriteSettings = canWriteSettings();
            if(canWriteSettings) {
                if(pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Checks, in order, mounted external storage, a list, a valid item, a non-live track and, for
     * ringtones, telephony, showing a toast for the first failure. Only then does it start
     * SetRingtoneService with the item, the list's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int itemPosition, int soundType) {

        Intent setRingtoneIntent;
        AudioItem ringtoneItem;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                ringtoneItem = null;
                if(playlist.isValidIndex(itemPosition)) {
                    ringtoneItem = playlist.getItem(itemPosition);
                }
                if(ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and throws
     * IllegalArgumentException for any other value, so callers must pass one of those three.
     */
    private String getSoundTypeLabel(int soundType) {
        
        int textResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textResId);
    }

    /**
     * Applies the order to the local list and the service's list, stores its name under
     * PLAYLIST_MODE, and shows the message only when it is non-empty; the menu items pass null and
     * show nothing.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if(playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                editor.commit();
            }
        }
        
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preference file, unlike getPreferences in savePlaybackState, which is tied to this
     * activity's class; shuffle and repeat settings live here.
     */
    private SharedPreferences getAudioPreferences() {
        
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode for the playlist; the default is sequential.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        
        // A stored name wins and must match a ShuffleMode constant, or valueOf throws. Without
        // one, the local list's mode is used, then the service's; e.g. no stored value, no list
        // and a service in SHUFFLE gives SHUFFLE.
        String storedMode = getAudioPreferences().getString(PLAYLIST_MODE_KEY, null);
        Playlist.ShuffleMode order = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if(order == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Same pattern as setPlaylistOrder for repeat: service, local list, then the REPEAT_MODE
     * preference, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String titleText) {
        
        // statusText is set first so the text survives in saved state even when no title view
        // exists.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Sets up views and controls, restores dialog and refresh state, reads autoplay requests from
     * the intent, and then either asks the playlist manager for the list or builds it straight
     * from resources. Binding and broadcast registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111186_activity_title);
        
        // The control bar is a ViewStub filled with radio_controls; NO_ID leaves the inflated root
        // with its own id. This must happen before the buttons are looked up, since they live in
        // that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if(root == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // There is no null check, so the layout must contain the recycler, which playTrackAt and
        // the receivers also rely on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAccentColor(this);
        }

        boolean restoreCueSheet = false;
        Intent intent = null;
        boolean fromNotification = false;
        if(savedInstanceState != null) {
            // Restores the track info dialog fields, title and refresh flags saved by
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running, which onCreate records as
            // restoreCueSheet so the list is loaded with a maximum age of 0.
            if(pendingItem != null) {
                restoreCueSheet = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if(intent != null) {
            // The AutoPlayTrack extra only counts on a fresh start; a recreated screen reads -1
            // and does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // E.g. a fresh start from the launcher autoplays, while a start from the notification or a
        // recreated screen does not.
        shouldAutoPlay = (savedInstanceState == null && ! fromNotification);
        // While the manager is still loading or expanding, no new request is sent and the receiver
        // delivers the list later. Only a fresh start works out expandability here, and only a
        // running expansion shows the refresh indicator.
        if(Radio111186_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio111186_track_types,
                        R.array.Radio111186_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio111186_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio111186_track_types,
                    R.array.Radio111186_track_files);
            // An expandable list is loaded from the saved JSON file, accepting a file up to a day
            // old unless track info is being restored, when the maximum age is 0.
            if(playlistExpandable) {
                needRefreshAction = true;
                long max = (showingTrackInfo || restoreCueSheet) ?
                        0L : AlarmManager.INTERVAL_DAY;
                loadPlaylistService(max);
            } else {
                // A fixed list is built here from the four resource arrays, with repeat OFF and
                // the stored or fallback order, and shown at once; autoplay waits in
                // refreshPlaylistAdapter until the service is bound.
                final Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111186/radio_playlist_482854_504518_111186";
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio111186_track_files,
                        R.array.Radio111186_track_titles,
                        R.array.Radio111186_track_descriptions,
                        R.array.Radio111186_track_types);
                trackExpander.source = playlistSource;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }

        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    }

    /**
     * Created while the activity is constructed, so its posted work runs on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its text views and scroll position; OK and cancel both clear
            // showingTrackInfo so saved state no longer reports the dialog open.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup only when one is running; with
                // none, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, so the track info view is refilled from the fields
     * and a progress dialog starts a new lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is true; each section below
                // follows the same rule, hiding heading, line and text when its field is null or
                // empty.
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if(textView != null) {
                            String titleText;
                            // A missing or empty title shows the track_has_no_title text instead.
                            if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                titleText = getString(R.string.track_has_no_title);
                            } else {
                                titleText = trackInfoTitle;
                            }
                            textView.setText(titleText);
                        }
                        View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it applies after the view is laid out,
                                // restoring the offset saved in onSaveInstanceState; showTrackInfo
                                // and releaseTrackInfo set it to 0 for a fresh dialog.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }

                                    });

                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The local copy shadows the field; with no item the dialog is removed through a
                // posted task rather than inside this callback.
                final AudioItem pendingItem = this.pendingItem;
                if(pendingItem == null) {
                    if(uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }

                        });
                    }
                } else {
                    // Live streams fetch stream statistics only when the URI differs from
                    // lastMetadataHtml; otherwise the dialog opens with empty stats.
                    if(pendingItem.type.isLiveStream()) {
                if(isNewMetadataHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
                        @Override public void onError(String url, int errorCode) {}

                        @Override
                        public void onResult(final ShoutcastStats stats) {
                            showTrackInfo(pendingItem, stats);
                        }

                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio111186$15(this, pendingItem));
                    // Kept in pendingTask so cancelling the progress dialog or onDestroy can stop
                    // it.
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(pendingItem.uri);
                } else {
                    showTrackInfo(pendingItem, ShoutcastStats.empty());
                }
            } else {
                        this.pendingItem = pendingItem;
                        TrackInfoCallback handler = new TrackInfoCallback() {
                            @Override public void onTrackInfo(TrackInfo info) {}

                            public void badgeReady(final ShoutcastStats stats) {
                                showTrackInfo(pendingItem, stats);
                            }

                        };
                // Asset tracks are read through an AssetFileDescriptor; other tracks go to
                // RemoteInfoTask by URI. Both report to handler (Radio111186$16).
                if(pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Radio111186$16(this, pendingItem));
                            pendingTask = assetInfoTask;
                            try {
                                String path = pendingItem.uri;
                                // The asset path is the list's folder, or the fixed resource
                                // folder when there is no list, plus '/' and the item URI; e.g.
                                // folder "F" and URI "a.mp3" give "F/a.mp3", and an empty folder
                                // leaves the URI as it is.
                                String folder = playlist != null ? playlist.folder
                                        : "Radio111186/radio_playlist_482854_504518_111186";
                                if(folder != null
                                        && ! "".equals(folder)) {
                                    path = folder + '/' + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is abandoned and the
                                // info dialog opens without new details.
                                e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            // Stored in pendingTask as well, so the progress dialog's cancel
                            // reaches it.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Radio111186$16(this, pendingItem));
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(pendingItem.uri);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the radio menu, shows share as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with
     * its icon, and keeps refresh only when needRefreshAction is set, starting its progress view
     * if a refresh was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels any lookup, stops the blinker and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if(titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set complete and return true; anything else, including repeat items while no
     * list exists, goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int action = item.getItemId();
        boolean complete = false;
        Playlist.RepeatMode repeat = null;
        switch(action) {
            case R.id.share:
                // Share text prefers the service's current track: the listening_to text with its
                // title unless that is the no-track text, then the URI when shareable. Without a
                // current service track the list's current item is used, and with nothing at all
                // the app name. E.g. title "X" and shareable URI U give the formatted title, a
                // space, then U.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioItemTitle = audioService.getNowPlayingText();
                    if (audioItemTitle != null && audioItemTitle.length() > 0
                            && !audioItemTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, audioItemTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                complete = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first, since refreshPlaylistAdapter scrolls back to it once
                // the expanded list arrives.
                savePlaybackState();
                requestPlaylistExpand();
                // analytics values; not reported anywhere
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                complete = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a list exists.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    complete = true;
                }
                break;
            // Shuffle items need no list; setPlaylistOrder stores the choice regardless.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(order, null);
                complete = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(order, null);
                complete = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                complete = true;
                break;

        }
        boolean result = false;
        if(! complete) {
            boolean systemResult = super.onOptionsItemSelected(item);
            if(systemResult) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds the "listening to" text for a track: the title, then artist, album and year in
     * parentheses, then the sharable URI. With title "Song", artist "A", no album, year "1999" and
     * a sharable uri U, the inner text is "Song (A, 1999) U". Without a title only the URI is
     * used, and a null track gives an empty string. A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem nowPlayingTrack) {
        String nowPlayingText = "";
        if (nowPlayingTrack != null) {
            String title = nowPlayingTrack.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlayingTrack.artist;
                String album = nowPlayingTrack.album;
                String year = nowPlayingTrack.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (nowPlayingTrack.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += nowPlayingTrack.uri;
                }
                nowPlayingText = title;
            } else {
                // A title-less track falls back to its URI even when that URI is not marked
                // shareable.
                if (nowPlayingTrack.uri != null && nowPlayingTrack.uri.length() > 0)
                    nowPlayingText = nowPlayingTrack.uri;
            }
        }
        if(nowPlayingText.length() == 0) {
            return nowPlayingText;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service when it is on this list and otherwise only move the local current
     * row; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            final int buttonId = view.getId();
            if(buttonId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play starts at the local list's current index, 0 without a list, after
                    // giving the service the list.
                    startIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(buttonId == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(buttonId == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(buttonId == R.id.prev) {
                if(isPlaylistActive()) {
                    if(audioService != null) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        this.startService(prevIntent);
                    }
                } else {
                    // Off the active list, previous and next only move the local current index and
                    // redraw the rows; no playback starts.
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(buttonId == R.id.next) {
                if(isPlaylistActive()) {
                    if(audioService != null) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        this.startService(nextIntent);
                    }
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(buttonId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode order = getPlaylistOrder();
                if(order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                // list or mode as OFF; e.g. ONE_TRACK becomes ALL_TRACKS with the repeating-all
                // toast.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu group ids

    private static final int SHARE_MENU_ITEM_ID = 4;
    /**
     * Context-menu group ids; with SHARE_MENU_ITEM_ID (4) and the sound codes 1 to 3 they are all
     * distinct, so the group id alone names the action while the item id carries the row position.
     */
    private static final int TRACK_INFO_MENU_ITEM_ID = 6;
    private static final int PLAY_CACHED_TRACK_MENU_ITEM_ID = 11;
    private static final int CACHE_TRACK_MENU_ITEM_ID = 12;
    private static final int CANCEL_CACHE_TRACK_MENU_ITEM_ID = 13;
    private static final int PLAY_TRACK_MENU_ITEM_ID = 14;
    private static final int QUEUED_TRACK_MENU_ITEM_ID = 15;
    private static final int PAUSE_TRACK_MENU_ITEM_ID = 16;
    private static final int STOP_TRACK_MENU_ITEM_ID = 17;
    private static final int CLEAR_TRACK_MENU_ITEM_ID = 18;
    private static final int UNCACHE_TRACK_MENU_ITEM_ID = 19;

    /**
     * Builds a row's menu: the group id names the action and the item id is the row position,
     * which onContextItemSelected reads back. Ringtone also needs telephony, and with the flags as
     * initialised only track info and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_ITEM_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneAllowed && hasTelephony()) {
            menu.add(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            menu.add(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            menu.add(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            menu.add(SHARE_MENU_ITEM_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id; each handled group
     * returns true even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemPosition = item.getItemId();
        if(itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent contextIntent = null;
        switch(groupId) {
            case TRACK_INFO_MENU_ITEM_ID:
                if(playlist != null) {
                    AudioItem trackItem = (AudioItem) playlist.getItem(itemPosition);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog, because preparing the progress
                        // dialog is what starts the lookup for it.
                        pendingItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                // Sound actions first check the system write-settings right; only once that is
                // granted does setSoundWithPermission check storage. E.g. with neither granted:
                // settings screen, onActivityResult, storage prompt, onRequestPermissionsResult,
                // then setTrackAsSound.
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, itemPosition);
                    }
                }
                return true;
            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, itemPosition);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, itemPosition);
                    }
                }
                return true;
            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, itemPosition);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, itemPosition);
                    }
                }
                return true;
            case SHARE_MENU_ITEM_ID:
                if(shareAllowed) {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemPosition);
                        if(trackItem != null) {
                            // An empty share text, as for an item with neither title nor URI,
                            // falls back to the app name.
                            String shareText = buildNowPlayingText(trackItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                            }
                            contextIntent = new Intent(Intent.ACTION_SEND);
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(contextIntent != null) {
                        startActivity(contextIntent);
                    }
                }
                return true;
            case PLAY_CACHED_TRACK_MENU_ITEM_ID:
                if(playlist != null) {
                    AudioItem trackItem = (AudioItem) playlist.getItem(itemPosition);
                    // Only downloadable, non-live tracks can be cached and then played.
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next give each PendingIntent its
                        // own code, so the system does not hand back an earlier matching
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent nextIntent = null;
                        Playlist cachePlaylist = playlist;
                        String cacheTitle = trackItem.title;
                        // The play intent names the track, player type 3, the list id, the manager
                        // prefix and, when present, the title, and carries a PendingIntent that
                        // reloads the list from its JSON file.
                        Intent intent = new Intent(
                                "com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemPosition);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111186_PlaylistManager.getPrefix());
                        if(cacheTitle != null && (! cacheTitle.isEmpty())) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", cacheTitle);
                        }
                        Intent loadIntent = Radio111186_PlaylistManager.newLoadIntent(this, "Radio111186_playlist.json");
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        nextIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (nextIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true hands the play PendingIntent to the
                        // service started for it.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, nextIntent);
                        } else {
                            contextIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
                            contextIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                            contextIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", nextIntent);
                            this.startService(contextIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CACHE_TRACK_MENU_ITEM_ID:
                if(playlist != null) {
                    AudioItem trackItem = (AudioItem) playlist.getItem(itemPosition);
                    // Caching without playing; live streams are skipped and AUTOPLAY is false when
                    // going through an intent.
                    if(trackItem != null && trackItem.isDownloadable()) {
                        if (! trackItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                contextIntent = new Intent(
                                        "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                contextIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
                                contextIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                this.startService(contextIntent);
                            }
                        }
                    }
                }
                return true;
            case UNCACHE_TRACK_MENU_ITEM_ID:
                if(playlist != null) {
                    AudioItem trackItem = (AudioItem) playlist.getItem(itemPosition);
                    if(trackItem != null) {
                        // Deletes the cached copy directly through the bound service, or else with
                        // a DELETE intent.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            contextIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
                            this.startService(contextIntent);
                        }
                    }
                }
                return true;
            case CANCEL_CACHE_TRACK_MENU_ITEM_ID:
                // Cancel only works through a bound cache service; there is no intent fallback.
                if(playlist != null && audioCacheService != null) {
                    AudioItem trackItem = (AudioItem) playlist.getItem(itemPosition);
                    if(trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case PLAY_TRACK_MENU_ITEM_ID:
            case QUEUED_TRACK_MENU_ITEM_ID:
                playTrackAt(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_TRACK_MENU_ITEM_ID:
                // Pause and stop act only on the row the service is currently playing from this
                // list; other rows do nothing.
                if(audioService != null) {
                    if(playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist) {
                            boolean validItem = playlist.isCurrentIndex(itemPosition);
                            if(validItem) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(
                                        audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                    }
                }
                return true;
            case STOP_TRACK_MENU_ITEM_ID:
                if(audioService != null) {
                    if(playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist) {
                            boolean validItem = playlist.isCurrentIndex(itemPosition);
                            if(validItem) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(
                                        audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                    }
                }
                return true;
            case CLEAR_TRACK_MENU_ITEM_ID:
                // Clearing resets the row's stored progress to 0; if that row is playing on this
                // list, playback stops first. Rows redraw only when something was cleared.
                if(audioService != null) {
                    boolean clear = false;
                    if(playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                            }
                            clear = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                            clear = true;
                        }
                        if(clear) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the service is playing, returning whether any record changed so onPostExecute can redraw the
     * rows. activity must be set before execute, as every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio111186 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean updateCacheUi = false;
            // Without a list or a bound cache service the pass changes nothing and returns false.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean onSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this list the now-playing item is AudioItem.empty(), used where no track
                    // should match.
                    AudioItem nowPlayingItem = onSameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for(int i = 0; i < max; i++) {
                        // Checked per item so the cancel from onStop ends the pass early.
                        if(isCancelled()) {
                            break;
                        }
                        boolean renewed = false;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean isNowPlaying = trackItem.isSameAs(nowPlayingItem);
                            boolean cacheListHasItem = activity.audioCacheService.isTracked(trackUri);
                            if(cacheListHasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A record marked downloaded whose file is gone, or whose cache is
                                // unusable, loses the flag; a DOWNLOADED state without the flag
                                // regains it when the file exists, and falls back to NONE when it
                                // does not.
                                if (cacheItem.downloaded) {
                                    boolean available = cacheUsable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        renewed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheUsable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    renewed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track is downloaded only when downloads are allowed and
                                // it is a downloadable, non-live track.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean cacheable = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
                                    if (cacheable) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is no longer playing on this list becomes STOPPED.
                                    if (!onSameList || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        renewed = true;

                                    }
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING after the service,
                            // or PAUSED; that mark counts as a change on every pass, so rows
                            // redraw each time while a track plays.
                            boolean available = onSameList && isNowPlaying;
                            if(available) {
                                boolean audioPlaying = activity.audioService.isPlaying();
                                if(audioPlaying) {
                                    boolean audioStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState cacheState = audioStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(trackUri, cacheState);
                                    renewed = true;
                                } else {
                                    boolean audioPaused = activity.audioService.isPaused();
                                    if(audioPaused) {
                                        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setStatus(trackUri, cacheState);
                                        renewed = true;
                                    }
                                }
                            }
                        }
                        if(renewed) {
                            updateCacheUi = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left alone.
                    int max = activity.playlist.size();
                    for(int i = 0; i < max; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        boolean renewed = false;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean cacheListHasItem = activity.audioCacheService.isTracked(trackUri);
                            if (cacheListHasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean available = cacheUsable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        renewed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheUsable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    renewed = true;
                                }
                            }
                        }
                        if(renewed) {
                            updateCacheUi = true;
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    if(activity.audioCacheService != null) {
                    }
                }
            }
            return new Boolean(updateCacheUi);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateCacheUi = ((Boolean)result).booleanValue();
            // A cancelled pass does not redraw.
            if(isCancelled()) {
                return;
            }
            if(updateCacheUi) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * With the menu item present its action view is expanded and nothing is remembered; without it
     * refreshInProgress is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress() {
        boolean refreshStarted;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshStarted = false;
        } else {
            refreshStarted = true;
        }
        refreshInProgress = refreshStarted;
    }

    private void hideRefreshProgress() {
        // Collapses the action view and clears the remembered request.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Reads the playback mode, binds to the audio service with the START action and player type 3
     * unless a binding exists or is pending, registers each receiver only if its field is null,
     * then redraws from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if(! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless a load or expansion is running, then cancels the cache
        // task, unbinds and unregisters.
        super.onStop();
        if(playlistExpandable) {
            if(! Radio111186_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that was only requested is unbound too, since bindService was called for it;
        // both flags reset so the next onStart binds again.
        if(serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached by lookups are dropped and the updater's callbacks removed, so progress
        // stops while hidden and the next updatePlaybackUi rewrites the title.
        trackTitleView = null;
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        // The refresh indicator is closed on every stop.
        hideRefreshProgress();
    }

    /**
     * For expandable lists the manager is asked again depending on its last status: EXPANDED leads
     * to a new expansion, SAVED to a load accepting a file up to a day old; any other status sends
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111186_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stages the list in the manager's static slot and asks it to save to the JSON file; a
     * PLAYLIST_SAVED answer changes nothing on screen.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111186.PlaylistManager.action.SAVE", null, this, Radio111186_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111186_playlist.json");
        Radio111186_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved on each pause, so returning to the screen or refreshing
        // restores the scroll position.
        savePlaybackState();
        isRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, lookup, title and refresh state that onCreate reads back. pendingItem is
     * written only when set, so its presence tells onCreate a lookup was running; the scroll
     * offset is read from the live dialog only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

}
