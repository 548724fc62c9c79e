/*
 * Plays a playlist's tracks with one MediaPlayer at a time, driven by start commands (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS) from screens or notification buttons and by calls from bound screens.
 * Every change of state goes through setState, which mirrors it into the playlist, broadcasts
 * STATE_CHANGED with the player type and rebuilds the notification. A PLAY naming a playlist the
 * service does not hold fires the intent's load PendingIntent and waits; playlistArrived, reached
 * through the static instance, picks it up on the main thread once the manager reports the list.
 * MediaPlayer callbacks are ignored unless they come from the current player, so a released player
 * cannot change state.
 */
package com.fenvanix.washingtonusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist, a live stream or a file, with android.media.MediaPlayer.
 * The station screens bind to it, hand it their playlist and send it the actions below; it reports
 * each change by local broadcasts, shows a notification with its controls while it plays, and
 * pauses while a phone call rings or is taken.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is set only by stop, after the player is released; Preparing covers both loading a
     * track and waiting for a playlist to arrive.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Start-command actions; control() builds the notification buttons from the same strings, and
     * the get...Action methods return them.
     */
    public static final String ACTION_PLAY = "com.fenvanix.washingtonusa.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenvanix.washingtonusa.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.fenvanix.washingtonusa.audio.action.STOP";
    public static final String ACTION_NEXT = "com.fenvanix.washingtonusa.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.fenvanix.washingtonusa.audio.action.PREVIOUS";

    /**
     * Extras read by onStartCommand and play(Intent) or written into the broadcasts below; a
     * missing or -1 TRACK_INDEX means the playlist's current item.
     */
    public static final String EXTRA_TRACK_INDEX = "com.fenvanix.washingtonusa.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.fenvanix.washingtonusa.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.washingtonusa.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.fenvanix.washingtonusa.extra.TITLE";
    public static final String EXTRA_STATE = "com.fenvanix.washingtonusa.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.fenvanix.washingtonusa.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.washingtonusa.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process hear them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.fenvanix.washingtonusa.broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android O and later; the single notification id makes
     * each update replace the previous notification.
     */
    private static final String CHANNEL_ID = "com.fenvanix.washingtonusa.audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** Set by the screens before each command; sent back with each state change. */
    public int playerType;

    /**
     * Bound to the main looper: playlistArrived posts here, so the pending-playlist fields are
     * read and changed on the thread that runs the service's commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener callListener;
    /**
     * True only while a call holds a pause that this service made, so the end of a call never
     * resumes a pause the user chose.
     */
    private boolean pausedForCall;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, which keeps playlist.playerState and the notification in
     * step.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /** A PLAY for a playlist that the service does not hold waits here for the manager to load it. */
    private boolean autoStart;
    /**
     * Non-null only between waitForPlaylist and stopWaiting; while set, getNowPlayingText shows
     * pendingTitle instead of an item's title.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Registered only when the PLAY intent names the manager's broadcast prefix.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the managers' static callbacks can reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Devices without a phone get no call listener.
        if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            callListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int callState, String phoneNumber) {
                    onCallState(callState);
                }
            };
            try {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                callListener = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (callListener != null)
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        // A pending wait's receiver is unregistered before the player is released and the
        // notification removed.
        stopWaiting();
        releasePlayer();
        stopForeground(true);
        // Cleared only if no newer service has taken the slot.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents that are null or carry no action are ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        // A missing PLAYER_TYPE keeps the last type; the notification buttons' intents carry none,
        // so their state broadcasts report the screen's type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            next();
        else if (ACTION_PREVIOUS.equals(action))
            previous();
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * When the new list holds the item being played, it becomes that list's current item, so the
     * screen shows what is playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && currentItem != null && state != PlaybackState.Stopped) {
            int index = newPlaylist.indexOf(currentItem);
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
                currentItem = newPlaylist.getItem(index);
            }
        }
        // The new list is given the service's state in playerState, which setState then keeps up
        // to date.
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        // Stopping leaves currentItem holding the last track, so this hides it while Stopped.
        return state == PlaybackState.Stopped ? null : currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type != null && item.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    /** Milliseconds into the current track, or -1 while none is playing or paused. */
    public int getPosition() {
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused))
            return -1;
        return player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        // While a playlist is awaited, the title sent with PLAY stands in for the item that is not
        // known yet.
        if (pendingPlaylistId != null && pendingTitle != null)
            return pendingTitle;
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the repeat mode is dropped, and getShuffleMode reads SEQUENTIAL.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The screens clear it before each command, which drops a start still waiting for a playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Stops the current track, so that it starts again from its beginning. */
    public void stopPlayback() {
        stop();
    }

    /**
     * A loaded list and an expanded list are treated the same: both go to playlistArrived.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        playlistArrived(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playlistArrived(playlist);
    }

    /** The managers call from their worker thread; the service takes the list on its own. */
    private static void playlistArrived(final Playlist loaded) {
        // Captured in a final local, so the posted Runnable acts on the service seen now even if
        // instance changes before it runs.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a list whose id matches the awaited one starts playback, and only while
                // autoStart is still set; any other arrival, or one after a newer command, is
                // ignored.
                if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingIndex;
                    // stopWaiting unregisters the failure receiver before play, so a late
                    // NOT_LOADED from the manager cannot stop the track that has just started.
                    service.stopWaiting();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any earlier wait is cancelled first, so only the newest PLAY can be resumed by a loaded
        // list.
        stopWaiting();
        // A PLAY with no playlist id, or with the id of the held playlist, plays at once; an id
        // that differs from playlist.id waits for that list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            waitForPlaylist(intent, playlistId, index);
        else
            play(index);
    }

    /**
     * Plays item index, or the current item when index is -1. A paused item resumes and a playing
     * one goes on.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index < 0)
            index = playlist.getCurrentIndex();
        // An index the playlist rejects is ignored and the state is left unchanged.
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // The cursor moves even when the item is already loaded, so the list's current index
        // matches what the player holds.
        playlist.setCurrentIndex(index);
        // Compared by identity: only the same AudioItem object counts as loaded; while Preparing,
        // the call returns and lets the pending prepare finish.
        if (state != PlaybackState.Stopped && item == currentItem) {
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        prepare(item);
    }

    /**
     * Asks the manager named by the intent to load the playlist; playlistArrived plays it, and the
     * manager's NOT_LOADED or ERROR broadcast gives up.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a load intent the list can never arrive, so the request fails at once, which
        // also stops what was playing.
        if (loadIntent == null) {
            fail(getString(R.string.audio_service_playlist_not_loaded));
            return;
        }
        // The old track is released and forgotten, so getCurrentItem stays null until the awaited
        // list plays.
        releasePlayer();
        currentItem = null;
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Failure broadcasts are heard only with a prefix: prefix p. listens for
        // p.broadcast.PLAYLIST_NOT_LOADED and p.broadcast.ERROR.
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    fail(getString(R.string.audio_service_playlist_not_loaded));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Preparing is reported before the load is requested, so screens show loading with
        // pendingTitle as the text.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.audio_service_playlist_not_loaded));
        }
    }

    /**
     * autoStart and pendingIndex are kept, but playlistArrived also needs the now-null
     * pendingPlaylistId, so no earlier list can start.
     */
    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void prepare(AudioItem item) {
        // Each track gets a fresh MediaPlayer; the old one is released first, so its late
        // callbacks fail the mediaPlayer != player checks.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State, track and text are broadcast before the data source is set, so a failure below
        // follows them with Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcastTrackChanged();
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist's folder: folder music with uri a.mp3
                // opens music/a.mp3, and no folder opens a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared then starts playback, and onError fails it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that was already released and replaced is ignored.
        if (mediaPlayer != player)
            return;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    /** At the end of a track the playlist's repeat and shuffle rules pick the next one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null)
            return;
        // When advance gives -1 there is no next track and the service stops.
        if (playlist.advance(Playlist.AdvanceReason.AUTOMATIC) != -1)
            prepare(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player)
            fail(getString(R.string.audio_service_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a Playing state has a started player to pause; resume likewise acts only when
        // Paused.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        broadcastPosition();
    }

    private void resume() {
        if (state != PlaybackState.Paused)
            return;
        player.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    private void stop() {
        // Clears any pending wait and any call pause, releases the player, and reports Stopped,
        // which also removes the notification.
        stopWaiting();
        releasePlayer();
        pausedForCall = false;
        setState(PlaybackState.Stopped);
    }

    /** Next and previous play the item they reach unless the service is stopped. */
    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != -1)
            moveTo(playlist.getCurrentItem());
    }

    private void previous() {
        if (playlist != null && playlist.previous() != -1)
            moveTo(playlist.getCurrentItem());
    }

    private void moveTo(AudioItem item) {
        // While stopped, next and previous only move the cursor and report the new index, without
        // loading the track.
        if (state == PlaybackState.Stopped) {
            broadcastTrackChanged();
            return;
        }
        prepare(item);
    }

    private void fail(String message) {
        // Stopped is broadcast before the error, so receivers see the stop first.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** A ringing or taken call pauses playback; the end of the call resumes what it paused. */
    private void onCallState(int callState) {
        // Ringing and off-hook both count as a call; a track still Preparing when the call comes
        // is not paused.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            if (pausedForCall)
                resume();
            pausedForCall = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForCall = true;
        }
    }

    /**
     * Broadcasts even when the state is unchanged, so a repeated state still refreshes listeners
     * and the notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The -1 that getPosition returns outside Playing and Paused is sent as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // Without a playlist, TRACK_CHANGED carries no index or id.
        if (playlist != null) {
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track plays or prepares the service runs in the foreground with its notification;
     * paused, the notification stays with a play control; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // Preparing counts as playing here, so the service runs in the foreground while loading
        // and offers a pause button.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous), control(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        control(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), control(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next), control(ACTION_NEXT));
        // Tapping the notification opens the app's launch activity, when the app has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        Notification notification = builder.build();
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // stopForeground(false) keeps the notification but leaves the foreground; notify then
            // redraws it with a play button and as dismissable.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent control(String action) {
        // Each button starts this service with only its action, request code being the action's
        // hash, so onStartCommand keeps the last player type.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
