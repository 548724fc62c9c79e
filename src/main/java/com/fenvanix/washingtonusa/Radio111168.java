/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives a separately
 * running audio service through start intents while mirroring that service's state. onStart binds
 * to the service and registers local broadcast receivers: playback broadcasts update the title,
 * time text, seek bar and buttons, and playlist manager broadcasts replace the playlist field and
 * pass the new copy to the service. The playlist is either built from resource arrays or loaded,
 * expanded and saved by the playlist manager service through a static holder. Context menu actions
 * reach the cache service, a ringtone service and track info dialogs, and onStop releases what
 * onStart set up.
 */
package com.fenvanix.washingtonusa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity that shows a radio playlist and controls its playback.
 */
public class Radio111168 extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this activity; isParentReachable is its only reader here,
     * passing the string "material".
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title, and it is saved under "StatusText" so onCreate can put it back after recreation.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy. onServiceDisconnected
     * leaves it in place, so most paths guard on this field being non-null rather than on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running sync stops at its next isCancelled check and
     * its onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. startTrackInfoLookup fills these fields, onPrepareDialog shows
     * them, and onSaveInstanceState and onCreate carry them through recreation under the TrackInfo
     * keys, so a recreated screen can reopen the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Context menu group 6 sets it before showing progress
     * dialog 3, onPrepareDialog starts the lookup for it, and it returns to null when the lookup
     * finishes, fails or is cancelled. It is saved as a parcelable so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling progress dialog 3 or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by hasNewHtml to choose between starting a stream lookup and
     * opening the dialog with empty stats; restored from the "LastBad7Html" bundle key. Being
     * volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastFetchedHtml;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand. It
     * picks the loading path in onCreate, and onRestart and onStop act on the manager only when it
     * is true; saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever runs first with both a playlist and a
     * service, and then plays track 0 only when the service is stopped, or paused on a different
     * playlist.
     */
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, looked up in onCreateOptionsMenu when needRefreshAction is set and
     * null otherwise; startRefreshAnimation and stopRefreshAnimation expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable,
     * and the bundle carries it across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and cancel
     * clear it. onCreate uses it to load the playlist with a zero max age when a dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. Playlist manager broadcasts replace it, and
     * onServiceConnected swaps in the service's object when both describe the same playlist, so
     * list and service then share one instance.
     */
    private Playlist playlist;
    private CacheBinding audioCacheListener;
    /**
     * Views found lazily by findViewById and cached. onStop forgets seekBar and trackTitleView, so
     * the next use looks them up again; a null trackTitleView also makes refreshPlaybackUi rewrite
     * the title.
     */
    private SeekBar seekBar;
    private TextView timeTextView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppInfo and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request: the request code 1, 2 or 3 and the track index, with -1 meaning
     * none. Both survive the trip through the system write-settings screen and the permission
     * prompt, and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast: it is created once, and later messages only change its text
     * before showing it again.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and either a disconnect or onStop.
     * serviceStartRequested is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind a second time while a connection is pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries. They decide both whether
     * onCreateItemContextMenu adds an entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the pause blink: true while the time text is hidden.
     */
    private boolean timeTextHidden = false;
    /**
     * Handler created with the activity, used to post dialog changes from lookup callbacks and
     * from onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start, -1 for none. It is
     * consumed once and takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding to the playback service. On connect it refreshes the controls, then reconciles
     * playlists and carries out any pending auto-play; that order matters because auto-play needs
     * the service to hold this activity's playlist first.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // allow for it yielding null.
            Radio111168.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio111168.this.serviceBound = true;
            Radio111168.this.refreshPlaybackUi();
            // Playback already paused on this playlist when the activity reconnects: start
            // blinking the time text, as a Paused broadcast would.
            if (Radio111168.this.audioService != null && Radio111168.this.isPlayingThisPlaylist()
                    && Radio111168.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio111168.this.titleBlinkTimer != null) {
                    Radio111168.this.titleBlinkTimer.start();
                }
            }
            // Reconcile playlists. If the service holds a non-empty playlist that is the same one,
            // the activity adopts the service's object so the list shows its current track and
            // state; if the service holds none or an empty one, it is given the activity's. A
            // non-empty, different service playlist is left alone on both sides.
            if (Radio111168.this.playlist != null && Radio111168.this.audioService != null) {
                Playlist servicePlaylist = Radio111168.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio111168.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio111168.this.playlist = servicePlaylist;
                        Radio111168.this.audioService.playerType = 3;
                        Radio111168.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio111168.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio111168.this.audioService.setPlaylist(Radio111168.this.playlist);
                    Radio111168.this.audioService.playerType = 3;
                    Radio111168.this.audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins: it is played unconditionally here, and both
                // auto-play triggers are cleared so refreshPlaylistView cannot replay them.
                if (Radio111168.this.autoPlayTrackIndex >= 0) {
                    Radio111168.this.playTrackAt(Radio111168.this.autoPlayTrackIndex);
                    Radio111168.this.autoPlayTrackIndex = -1;
                    Radio111168.this.autoPlayPending = false;
                    return;
                }
                if (Radio111168.this.autoPlayPending) {
                    boolean samePlaylist = Radio111168.this.playlist.isSamePlaylist(Radio111168.this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: stopped, or (paused and on another
                    // playlist). Playback already running, or paused on this playlist, is not
                    // interrupted.
                    if (Radio111168.this.audioService.isStopped()
                            || Radio111168.this.audioService.isPaused() && !samePlaylist) {
                        Radio111168.this.playTrackAt(0);
                    }
                    Radio111168.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio111168.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is switched with changeFile and then given the
            // activity's own cache file name through loadIfNotMissing, in that order.
            Radio111168.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio111168.this.cacheServiceBound = true;
            Radio111168.this.audioCacheService.changeFile("audio_cache.dat");
            Radio111168.this.audioCacheService.loadIfNotMissing("Radio111168_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops audioCacheListener.
            Radio111168.this.cacheServiceBound = false;
            Radio111168.this.audioCacheListener = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time text between visible and invisible, and BlinkTimer sets the
            // pace. stopBlinkAndShow stops the timer and forces the text back to visible, so
            // stopping the blink does not leave it hidden mid-phase.
            if (Radio111168.this.timeTextView != null) {
                if (Radio111168.this.timeTextHidden) {
                    Radio111168.this.timeTextView.setVisibility(View.VISIBLE);
                } else {
                    Radio111168.this.timeTextView.setVisibility(View.INVISIBLE);
                }
                Radio111168.this.timeTextHidden = !Radio111168.this.timeTextHidden;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position and reposts itself after 1000
     * ms while the service is playing, so the chain ends on its own once playback stops. A
     * position of -1 shows "0:00". It posts on the seek bar when there is one and on the time view
     * otherwise; refreshPlaybackUi removes a pending run from the time view before posting a new
     * one, and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio111168.this.audioService != null) {
                if (Radio111168.this.seekBar != null) {
                    int position = Radio111168.this.audioService.getPosition();
                    if (position != -1) {
                        Radio111168.this.seekBar.setProgress(position);
                        Radio111168.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio111168.this.seekBar.setProgress(position);
                        Radio111168.this.setTimeText("0:00");
                    }
                    if (Radio111168.this.audioService.isPlaying()) {
                        Radio111168.this.seekBar.postDelayed(Radio111168.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio111168.this.audioService.getPosition();
                if (position != -1) {
                    Radio111168.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio111168.this.setTimeText("0:00");
                }
                if (Radio111168.this.audioService.isPlaying()) {
                    Radio111168.this.timeTextView.postDelayed(Radio111168.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background reconciliation of the cache service's records with files on disk and with live
     * playback, in one pass over the playlist. The activity field must be assigned before execute
     * because doInBackground dereferences it without a check; the task returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111168 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both network flags are read once per run, so a change during a run only applies
                // from the next run.
                boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                boolean autoDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist
                            .isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current one in the isSameAs comparisons below.
                    AudioItem currentItem = samePlaylist
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled; null items are skipped.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        // Only urls the cache service already tracks are reconciled.
                        if (this.activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                            // Two mismatches are repaired. A record flagged downloaded whose file
                            // is missing, or while caching is unavailable, loses the flag. A
                            // record in state DOWNLOADED without the flag gains it if the file
                            // exists, and otherwise falls back to NONE. Either repair marks the
                            // run as changed.
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download allowed, a QUEUED track that is downloadable and
                            // not a live stream starts downloading. Otherwise a record still
                            // marked PLAYING or STREAMING is set to STOPPED unless it is the
                            // service's current track on this playlist, which clears a marker left
                            // behind by an earlier track.
                            if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track on this playlist takes its status from live
                        // playback: STREAMING or PLAYING while playing, PAUSED while paused. In
                        // any other state continue skips it, so changed stays as it was.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file repairs run; playback
                    // markers are left untouched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        if (!this.activity.audioCacheService.isTracked(url)) {
                            continue;
                        }
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // Boxed because the task is declared with raw AsyncTask types and returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a run without changes leaves the list as it is; the recyclerView
            // check guards against a missing list view.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects playback broadcasts on screen. Each broadcast is ignored unless the service is on
     * this activity's playlist, so playback of a different playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio111168.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // valueOf turns the state name into the enum; a null or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a track: show the service's now-playing text, switch to the pause
                    // button, end any blink and reset the position display to 0:00.
                    case Preparing: {
                        if (Radio111168.this.audioService != null) {
                            Radio111168.this.setTrackTitle(Radio111168.this.audioService.getNowPlayingText());
                        }
                        Radio111168.this.updatePlayPauseButtons(true);
                        Radio111168.this.stopBlinkAndShow();
                        if (Radio111168.this.seekBar != null) {
                            Radio111168.this.seekBar.setProgress(0);
                        }
                        Radio111168.this.setTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi restarts the once-a-second progress updater, which stops
                    // reposting whenever playback is not running.
                    case Playing: {
                        Radio111168.this.refreshPlaybackUi();
                        Radio111168.this.updatePlayPauseButtons(true);
                        Radio111168.this.stopBlinkAndShow();
                        break;
                    }
                    // Paused shows the play button and starts the time blink; the progress updater
                    // stops by itself because the service is no longer playing.
                    case Paused: {
                        Radio111168.this.updatePlayPauseButtons(false);
                        if (Radio111168.this.titleBlinkTimer == null) break;
                        Radio111168.this.titleBlinkTimer.start();
                        break;
                    }
                    // Stopped resets the seek bar and time, looking the seek bar up first because
                    // onStop may have forgotten it. The title is blanked unless it is null or
                    // already shows the no_track text, so that placeholder stays visible.
                    case Stopped: {
                        if (Radio111168.this.seekBar == null) {
                            Radio111168.this.seekBar = (SeekBar) Radio111168.this.findViewById(R.id.seekbar);
                        }
                        if (Radio111168.this.seekBar != null) {
                            Radio111168.this.seekBar.setProgress(0);
                        }
                        Radio111168.this.setTimeText("0:00");
                        Radio111168.this.updatePlayPauseButtons(false);
                        Radio111168.this.stopBlinkAndShow();
                        if (Radio111168.this.statusText == null
                                || Radio111168.this.statusText.equals(Radio111168.this.getString(R.string.no_track)))
                            break;
                        Radio111168.this.setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Any STATE_CHANGED broadcast ends by redrawing the list so rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = Radio111168.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // POSITION_CHANGED moves the seek bar and time text to the broadcast position; a
            // missing extra counts as 0.
            if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio111168.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    Radio111168.this.seekBar.setProgress(position);
                    Radio111168.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                Radio111168.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty or missing now-playing text becomes the no_track string. Non-empty text
            // becomes an empty title when the service is stopped and the current title is
            // something other than no_track. For example, text "Station" arriving while stopped
            // with title "Old" blanks the title, while the same text during playback shows
            // "Station".
            if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio111168.this.getString(R.string.no_track);
                } else if (Radio111168.this.audioService != null
                        && Radio111168.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio111168.this.statusText != null
                        && !Radio111168.this.statusText.equals(Radio111168.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio111168.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes through with no effect; ERROR puts the service's message in the
            // title, and a missing message leaves the title unchanged.
            if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio111168.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the playlist from the
     * manager's static holder, carry over the service's selection, show it and hand it to the
     * service; NOT_LOADED starts an expansion instead; ERROR with ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the activity's previous copy: the service is updated only if it had no
                // playlist or held that same playlist.
                boolean updateService = Radio111168.this.audioService != null
                        && (Radio111168.this.audioService.getPlaylist() == null
                        || Radio111168.this.audioService.getPlaylist().isSamePlaylist(Radio111168.this.playlist));
                // Loaded playlists start with the stored repeat mode; shuffle comes from
                // getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio111168.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio111168.this.getPlaylistShuffleMode();
                // A null holder means nothing was loaded, and every field is left as it was.
                Playlist loadedPlaylist = Radio111168_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio111168.this.playlist = loadedPlaylist;
                    Radio111168.this.playlist.repeatMode = repeatMode;
                    Radio111168.this.playlist.shuffleMode = shuffleMode;
                    // The selection and state carry-over runs before the list refresh so the new
                    // rows show the current track; the loaded playlist is then saved back through
                    // the manager.
                    this.bindPlaylistToService(Radio111168.this.playlist);
                    Radio111168.this.refreshPlaylistView();
                    Radio111168.this.savePlaylist();
                    if (updateService) {
                        Radio111168.this.audioService.setPlaylist(Radio111168.this.playlist);
                        Radio111168.this.audioService.playerType = 3;
                    }
                    Radio111168.this.refreshPlaybackUi();
                    if (Radio111168.this.audioService != null && Radio111168.this.isPlayingThisPlaylist()
                            && Radio111168.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio111168.this.titleBlinkTimer != null) {
                            Radio111168.this.titleBlinkTimer.start();
                        }
                    }
                }
                return;
            }
            // When the manager reports the playlist as not loaded, it is expanded from the
            // resource arrays instead, and the outcome is handled by the EXPANDED and ERROR
            // branches below.
            if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio111168.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED except that no save is requested here, since expandPlaylist
            // already asks the manager to save after expanding, and the playback controls are not
            // refreshed. The refresh animation stops even when the holder is empty.
            if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Radio111168.this.audioService != null
                        && (Radio111168.this.audioService.getPlaylist() == null
                        || Radio111168.this.audioService.getPlaylist().isSamePlaylist(Radio111168.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio111168.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio111168.this.getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio111168_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio111168.this.playlist = loadedPlaylist;
                    Radio111168.this.playlist.repeatMode = repeatMode;
                    Radio111168.this.playlist.shuffleMode = shuffleMode;
                    this.bindPlaylistToService(Radio111168.this.playlist);
                    Radio111168.this.refreshPlaylistView();
                    if (updateService) {
                        Radio111168.this.audioService.setPlaylist(Radio111168.this.playlist);
                        Radio111168.this.audioService.playerType = 3;
                    }
                }
                Radio111168.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing. For ERROR the status extra is mapped with valueOf,
            // which throws on an unknown name; only ERROR_EXPANDING has an effect, stopping the
            // refresh animation.
            if (!"com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio111168.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        // Carries the service's current selection and state over to a newly loaded copy of the playlist.
        private void bindPlaylistToService(Playlist playlist) {
            // Needs both a service and a playlist. When the service has a playlist, it must be
            // equal to the activity's current one or the same playlist as the new copy; a
            // different playlist returns below and leaves the service untouched.
            if (Radio111168.this.audioService != null && playlist != null) {
                Playlist servicePlaylist = Radio111168.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    // When the service's playlist is not equal to the activity's current copy,
                    // pick the index to select in the new copy. The service's own index is kept if
                    // it still points at the service's current item; otherwise that item is found
                    // in the new copy by item and then by uri. For example, if the service plays
                    // item X at index 4 and the new copy lists X at 2, index 2 is selected. An
                    // invalid index leaves the copy's selection as it was.
                    if (!servicePlaylist.equals((Object) Radio111168.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int listSelectedIndex = servicePlaylist.getCurrentIndex();
                        if (listSelectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listSelectedIndex),
                                Radio111168.this.audioService.getCurrentItem())) {
                            AudioItem audioSelectedItem = Radio111168.this.audioService.getCurrentItem();
                            if (audioSelectedItem != null) {
                                listSelectedIndex = playlist.indexOf(audioSelectedItem);
                                if (listSelectedIndex == -1) {
                                    listSelectedIndex = playlist.indexOfUri(audioSelectedItem.uri);
                                }
                            } else {
                                listSelectedIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(listSelectedIndex)) {
                            playlist.setCurrentIndex(listSelectedIndex);
                        }
                    }
                    // Copies the service's playback state so list rows can show it.
                    playlist.playerState = Radio111168.this.audioService.getState();
                }
                // Reached when the service had no playlist, or one equal to the activity's copy or
                // the same as the new one; the service then takes the new copy.
                Radio111168.this.audioService.setPlaylist(playlist);
                Radio111168.this.audioService.playerType = 3;
            }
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
     * Builds the share text. With title "Song", artist "A", album "B" and year "1999", the inner
     * part is "Song (A, B, 1999)"; with only a year it is "Song (1999)". A displayable item gets a
     * space and its url appended, and an item without a title yields its url alone. A non-empty
     * result goes through the listening_to format; a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        // With artist "A" and year "1999" but no album the inner part is "Song (A,
                        // 1999)"; with artist "A" alone it is "Song (A)".
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // With no artist but album "B" and year "1999" the inner part is "Song (B,
                        // 1999)", and with album "B" alone it is "Song (B)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult read
     * the pending fields later. Without storage write permission (checkSelfPermission non-zero) it
     * either explains first through a confirm dialog or requests at once, using requestCode as the
     * permission request code; with the permission it sets the sound immediately and clears the
     * pending fields.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // which is -1 for the positive button and -2 for the negative one,
                                // as DialogInterface defines them; only the positive button
                                // requests the permission, and any other value drops the pending
                                // request.
                                switch (which) {
                                    default: {
                                        Radio111168.this.pendingRequestCode = -1;
                                        Radio111168.this.pendingAction = -1;
                                        return;
                                    }
                                    case -1: {
                                        ActivityCompat.requestPermissions(Radio111168.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio111168.this.pendingRequestCode);
                                        return;
                                    }
                                    case -2:
                                }
                                Radio111168.this.pendingRequestCode = -1;
                                Radio111168.this.pendingAction = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio111168.this.pendingRequestCode = -1;
                                Radio111168.this.pendingAction = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes map to sound types: 1 to ringtone type 1, 2 to notification type 2, 3 to
        // alarm type 4. Any other code sets nothing but still clears the pending fields.
        switch (requestCode) {
            case 1:
                this.setAsRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                this.setAsRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                this.setAsRingtoneOrSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingAction = -1;
    }

    /**
     * Asks the playlist manager to load the saved "Radio111168_playlist.json", passing the allowed
     * age in milliseconds. onCreate passes 86400000, one day, or 0 when a track info dialog is
     * being restored, and onRestart passes one day. The receiver's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.LOAD",
                null, this, Radio111168_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
                "Radio111168_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /** The track-info callbacks' steps: the lookup is over, the dialog opens at the top, a dialog left from an earlier track is dropped. */
    void stopProgressAnimation() { trackInfoTask = null; pendingTrackItem = null; }
    void countdownCloseTrackInfo() { trackInfoScrollY = 0; }
    void startProgressAnimation() { removeDialog(2); }

    /**
     * Finishes a stream lookup: clears the task and pending item at once, then on the UI handler
     * removes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void startTrackInfoLookup(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        Handler handler = this.uiHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public final void run() {
                Radio111168.this.removeDialog(3);
                String city = "";
                // != compares references with the instance ShoutcastStats.empty() returns. For
                // real stats with song title "Tune" and item title "Station", the title becomes
                // "Station", two line separators, then "Tune"; the details hold the online or
                // offline status (status non-zero means online), then listener, peak, maximum and
                // bitrate lines.
                if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    if (shoutcastStats.getSongTitle().length() > 0) {
                        Radio111168.this.trackInfoTitle = audioItem.title + lineSep +
                                lineSep + shoutcastStats.getSongTitle();
                    } else {
                        Radio111168.this.trackInfoTitle = audioItem.title;
                    }
                    int status = shoutcastStats.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    city += Radio111168.this.getString(status) +
                            lineSep +
                            Radio111168.this.getString(
                                    R.string.metadata_current_listeners,
                                    shoutcastStats.currentListeners,
                                    shoutcastStats.uniqueListeners) + lineSep +
                            Radio111168.this.getString(
                                    R.string.metadata_peak_listeners,
                                    shoutcastStats.peakListeners) + lineSep +
                            Radio111168.this.getString(
                                    R.string.metadata_max_listeners,
                                    shoutcastStats.maxListeners) + lineSep +
                            Radio111168.this.getString(
                                    R.string.metadata_bitrate,
                                    shoutcastStats.bitrate);
                } else {
                    Radio111168.this.trackInfoTitle = audioItem.title;
                }
                Radio111168.this.trackInfoShoutcast = city;
                // Stream lookups have no artist, album or year, so these are blanked and
                // onPrepareDialog hides their sections; the scroll offset goes back to the top.
                Radio111168.this.trackInfoArtist = "";
                Radio111168.this.trackInfoAlbum = "";
                Radio111168.this.trackInfoYear = "";
                Radio111168.this.trackInfoDescription = audioItem.description;
                Radio111168.this.trackInfoScrollY = 0;
                Radio111168.this.showingTrackInfo = true;
                // showDialog runs onPrepareDialog for id 2, which copies these fields into the
                // dialog view.
                Radio111168.this.showDialog(2);
                Radio111168.this.hasNewHtml(audioItem.uri);
            }

        });
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then persists its
     * name under "PLAYLIST_MODE" with commit, which writes synchronously; getPlaylistShuffleMode
     * reads that key before anything else. Menu choices pass null messages, so only the shuffle
     * indicator shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's playlist directly, and
     * "REPEAT_MODE" stores it; the playlist manager receiver reads that key when a playlist loads
     * or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value it receives;
     * the cancel listener handles the dialog being cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                17039370, onClickListener).setNegativeButton(
                17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service is on this
     * activity's playlist; otherwise the play button is. For example, passing true while the
     * service plays a different playlist still shows play. Both buttons are found lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise the cache service turns
     * the name into a path and the file's existence decides.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null value different from lastFetchedHtml, including any non-null value
     * while lastFetchedHtml is still null; null input gives false. For example, uri "x" against a
     * stored "y" gives true, against a stored "x" false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastFetchedHtml);
    }

    /**
     * Asks for the right to change system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, keeping the pending fields so
     * onActivityResult can continue; the negative button, any other button and a cancel clear
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2: {
                                Radio111168.this.pendingRequestCode = -1;
                                Radio111168.this.pendingAction = -1;
                                return;
                            }
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                Radio111168.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                Radio111168.this.pendingRequestCode = -1;
                                Radio111168.this.pendingAction = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio111168.this.pendingRequestCode = -1;
                        Radio111168.this.pendingAction = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A colour of -1 means use the toolbar theme's text colour; if the theme attribute resolves to
     * nothing, controlColor keeps its previous value. The secondary colour is derived from the
     * theme when available and otherwise equals controlColor. The play, pause and stop icons are
     * tinted and the title and time text recoloured with controlColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Checks run in order, and each failure shows a long toast and stops: external storage
        // mounted, a playlist present, a valid item at the index, not a live stream, and telephony
        // when setting a ringtone. An item that passes goes to SetRingtoneService with the item,
        // the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up only until found; while it is missing the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeTextView == null) {
            this.timeTextView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeTextView != null) {
            this.timeTextView.setText(text);
        }
    }

    /**
     * Selects the track first, so the playlist's index moves even if nothing plays. Playback
     * starts only when the adapter has an item at the index and a service is held: the service
     * gets the playlist and a play intent carrying the index. recyclerView must already exist.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgetting the title view makes refreshPlaybackUi, which writes the title only while
            // the view is uncached, show the new track's text.
            this.trackTitleView = null;
            // Not yet bound: bind with the same intent and mark the request; onServiceConnected
            // refreshes the controls once the connection arrives, so the refresh below is skipped.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.playbackServiceConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when no title view exists yet, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types to names for toasts: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion of the playlist from the resource arrays. A playlist built from folder,
     * modes and id, without addTracks, is put in the manager's static holder before the service
     * starts, and the intent carries the ids of the four arrays, the file name and a request to
     * save after expanding. The refresh animation runs until the EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio111168_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111168/radio_playlist_482854_504518_111168";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio111168_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111168_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111168_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111168_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111168_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111168_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaybackState. Auto-play runs only with both a playlist and a
     * service; without them the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio111168));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Unlike onServiceConnected, the explicit index here plays only if the service is
            // stopped or paused on another playlist, and it is cleared either way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file; list position and playback
     * state go to getPreferences(0), which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);
    }

    /**
     * Resolution order: a stored "PLAYLIST_MODE" name, then the activity's playlist mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is stored without a layout manager.
     * Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist are held and the playlist's sameness check accepts
     * the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Acts only once the time view has been found; it stops the blink and leaves the text visible
     * whatever phase it was in.
     */
    private void stopBlinkAndShow() {
        if (this.titleBlinkTimer != null && this.timeTextView != null) {
            this.titleBlinkTimer.stop();
            this.timeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions get true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; phone type 0 (PHONE_TYPE_NONE) means
     * none, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is on this playlist. With a current track it shows the position
     * and, while playing, restarts the progress updater after removing any pending run from the
     * time view, so only one chain posts; without one it shows "0:00". The title is set only while
     * the title view is uncached.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeTextView != null) {
                    this.timeTextView.removeCallbacks(this.progressUpdater);
                    this.timeTextView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so it is
     * placed there before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.SAVE", null,
                this, Radio111168_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111168_playlist.json");
        Radio111168_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio111168_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen. If writing is now allowed and a request is
        // pending, continue with the storage permission step; if writing is still not allowed,
        // drop the request.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingAction != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingAction);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the activity's playlist and its current index (0 without a playlist) to the
     * service; pause and stop only send their actions. All three need a held service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        // Previous and next go to the service while it plays this playlist; otherwise they only
        // move the playlist's current index and redraw the list, without starting playback.
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the mode through
        // getPlaylistShuffleMode so a stored preference decides the starting point.
        if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
        // counts as OFF, so the first tap then gives ONE_TRACK.
        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            default:
                return;
        }
    }

    /**
     * The group id names the action and the item id is the track index, matching how
     * onCreateItemContextMenu adds entries; an item id of -1 and unknown groups go to the
     * superclass. Handled groups return true even when their checks stop them early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Group 19 deletes the cached file, directly through a bound cache service or
            // otherwise by a DELETE intent to it.
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            // Group 18 resets the stored progress to 0 through setProgress2. If the item is the
            // service's current track on this playlist, playback is stopped first; the list is
            // redrawn when anything changed.
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean updated = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    updated = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    updated = true;
                }
                if (!updated) return true;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            // Group 17 stops playback, and acts only when the item is the service's current track
            // on this playlist.
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)))
                    return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Group 16 pauses under the same condition as stop.
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)))
                    return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 13 cancels a download and needs a bound cache service.
            case 13: {
                if (this.playlist == null) return true;
                if (this.audioCacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Group 12 downloads without auto-play, skipping items that are not downloadable and
            // live streams; without a bound cache service a DOWNLOAD intent goes to it.
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Group 11 downloads and then plays. It builds a PLAY intent for AudioService with the
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist, wraps it in a PendingIntent and hands that to the cache service as the
            // auto-play action.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                // Each PendingIntent gets its own code from RequestCodes.next, so the reload and
                // play intents are kept apart instead of matching and replacing each other.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio111168_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                }
                Intent loadIntent = Radio111168_PlaylistManager.createLoadIntent(this, "Radio111168_playlist.json");
                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(intent);
                }
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 6 opens the info lookup: the item is stored as pending and showDialog(3) makes
            // onPrepareDialog start the lookup.
            case 6: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                audioItem.type.isLiveStream();
                this.pendingTrackItem = audioItem;
                this.showDialog(3);
                return true;
            }
            // Groups 1 to 3 set a ringtone, notification or alarm sound when allowed. The right to
            // write system settings is checked first; without it the user is asked and
            // onActivityResult resumes the chain, which then asks for storage permission before
            // the sound is set.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Group 4 shares the track's text, falling back to the listening_to text with the app
            // name when the item yields nothing.
            case 4: {
                if (!this.shareAllowed) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        String shareText = text.length() == 0
                                ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor))
                                : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio111168_activity_title);
        // The control bar stub is inflated with the radio controls layout; a failed inflate hides
        // it.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view must exist in the layout: playTrackAt and the broadcast handlers use
        // it directly.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // Recreation: restore the track info dialog state, the title text and the refresh flags. A
        // pending lookup item counts as restoring a dialog even when none was showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFetchedHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is honoured only on a fresh start, so recreation does not start
            // the track again.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Starting from a notification suppresses auto-play of track 0.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is busy, the activity waits for its broadcast instead of starting
        // another load. Expandability is computed here only on a fresh start, because the bundle
        // restored it otherwise, and a running expansion shows the refresh animation.
        if (Radio111168_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio111168_track_types,
                        R.array.Radio111168_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio111168_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio111168_track_types,
                    R.array.Radio111168_track_files);
            // Expandable playlists are loaded from the saved file, with max age 0 when a track
            // info dialog is being restored and one day otherwise. A fixed playlist is built from
            // the four resource arrays on the spot and shown.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111168/radio_playlist_482854_504518_111168";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio111168_track_files,
                        R.array.Radio111168_track_titles,
                        R.array.Radio111168_track_descriptions,
                        R.array.Radio111168_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 requests the toolbar theme's colours until onToolbarSwatchReady supplies others.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs. 2 is the track info dialog, whose OK and cancel clear showingTrackInfo. 3
     * is an indeterminate progress dialog; cancelling it cancels a running lookup, clears the
     * pending state and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        this.trackInfoView).setPositiveButton(
                        17039370, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio111168.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio111168.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio111168.this.trackInfoTask != null) {
                            Radio111168.this.trackInfoTask.cancel(true);
                            Radio111168.this.trackInfoTask = null;
                            Radio111168.this.pendingTrackItem = null;
                            Radio111168.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action with its icon when enabled and removed otherwise. Refresh stays
     * only while needRefreshAction is set, and a remembered animation request starts once the item
     * is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    /**
     * Cancels the lookup and the blink and drops the service reference before the superclass
     * destroys the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.titleBlinkTimer != null) {
            this.titleBlinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // With a current track, the text is the listening_to format around the service's
            // now-playing text, unless that is empty or no_track, followed by the item's uri if
            // shareable. For example, now-playing "Station" with uri x gives the listening_to text
            // for "Station", a space, then x. Without a current track the playlist's current item
            // goes through buildNowPlayingText; empty text falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            // Saves the list position before expanding so the refreshed list can scroll back to
            // it.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Shows only the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat options need a playlist; without one they are passed on to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    /**
     * Saving on pause keeps list position and playback state for the next refreshPlaylistView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfiguration = false;
    }

    /**
     * onPrepareDialog runs each time showDialog is called, so it refreshes dialog 2's text and
     * starts a new lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while the dialog is meant to be shown and its view exists. Each optional
            // section's heading, line and text are shown (0, VISIBLE) or hidden (8, GONE)
            // together, depending on whether its field is non-empty.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    // Scrolling is posted so it runs after this method returns, restoring the
                    // saved offset in the description.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio111168.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            return;
        }
        if (id != 3) return;
        // Dialog 3 starts the lookup for pendingTrackItem. Without an item, the dialog's removal
        // and a toast are posted to run after this method returns.
        final AudioItem audioItem = this.pendingTrackItem;
        if (audioItem == null) {
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Radio111168.this.removeDialog(3);
                        Toast.makeText(Radio111168.this, R.string.no_track_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        // A live stream whose uri differs from lastFetchedHtml starts a StreamInfoTask; otherwise
        // the dialog opens at once with empty stats through startTrackInfoLookup.
        if (audioItem.type.isLiveStream()) {
            if (this.hasNewHtml(audioItem.uri)) {
                this.pendingTrackItem = audioItem;
                Radio111168$15 streamInfoListener = new Radio111168$15(this, audioItem);
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            this.startTrackInfoLookup(audioItem, ShoutcastStats.empty());
            return;
        }
        this.pendingTrackItem = audioItem;
        Radio111168$16 trackInfoListener = new Radio111168$16(this, audioItem);
        // Bundled assets are read through a file descriptor from the app's assets; other items go
        // to RemoteInfoTask with their uri.
        if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            this.trackInfoTask = assetInfoTask;
            try {
                String fileName = audioItem.uri;
                String audioFolder = this.playlist != null ? this.playlist.folder : "Radio111168/radio_playlist_482854_504518_111168";
                // With folder "music" and file "a.mp3", the asset path is "music/a.mp3"; a null or
                // empty folder leaves the file name alone.
                String assetPath = audioFolder != null && !"".equals(audioFolder)
                        ? audioFolder + "/" + fileName : fileName;
                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackItem = null;
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            Radio111168.this.removeDialog(3);
                            Toast.makeText(Radio111168.this, R.string.no_track_found, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
        this.trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{audioItem.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to sound types 1, 2 and 4 as in requestStoragePermissionThenSet. The sound
     * is set only when the first result is 0 (PERMISSION_GRANTED), so an empty result array sets
     * nothing; other codes go to the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingAction, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingAction, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingAction, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingAction = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status leads to a new expansion and a SAVED
     * status to a load with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio111168_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only while it is shown; the remaining keys
     * mirror what onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds to the playback service once per start with a START intent; onStop unbinds and
        // resets the flags.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackServiceConnection, 1);
        }
        // Receivers are registered only if not already held, each filter carrying the DEFAULT
        // category; onStop unregisters and forgets them so the next onStart registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from a service reference kept from an earlier bind; with none it
        // does nothing until onServiceConnected.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless a load or expansion is running.
        if (this.playlistExpandable && !Radio111168_PlaylistManager.isLoading(this)) {
            this.savePlaylist();
        }
        // Cancelling the cache sync lets its loop stop and makes it skip its list refresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and resets both flags so onStart
        // binds again.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Stops the progress updater and forgets the title and seek views so they are looked up
        // again after a restart.
        if (this.timeTextView != null) {
            this.timeTextView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears any remembered refresh request.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 leaves the controls' background unchanged; the foreground colour goes to
        // applyThemeColors, where -1 means the theme colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Entries use the action as group id and the track index as item id, matching
        // onContextItemSelected. Track info is offered only for a non-null item, and the ringtone
        // entry also needs telephony.
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundAllowed) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundAllowed) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareAllowed) return;
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }

}
