/*
 * Drives AudioService under Robolectric by calling onStartCommand directly, with ShadowMediaPlayer
 * giving both playlist URIs media info so that moving the main looper's clock makes tracks finish.
 * setUp registers a local broadcast receiver that sorts the service's broadcasts into a state list
 * and an error list, builds a two-item playlist and creates the service. Each test sets the
 * playlist, sends actions through send, moves time with runFor, and checks the recorded states,
 * the current item, the playback flags and the foreground notification. tearDown destroys the
 * service controller after each test.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService on a two-item playlist pointed at the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * ShadowMediaPlayer looks up media info by data source, so these strings must match the
     * addMediaInfo calls in setUp and the URIs given to twoItems.
     */
    private static final String STREAM = "http://localhost:8086/radio111155/";
    private static final String RECORDED = "http://localhost:8086/radio111155/recorded.mp3";

    /**
     * The receiver fills these in broadcast order: states gets EXTRA_STATE values and errors gets
     * EXTRA_ERROR_MESSAGE values. Tests compare whole lists, so both order and count matter.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track lasts 5 s and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RECORDED), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // The receiver is registered before the service is created, so it also catches broadcasts
        // sent while the first command is handled. The action decides which list gets the extra.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction()))
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                else
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        playlist = twoItems();
        // create() runs onCreate only; no start command is delivered until a test calls send or
        // onStartCommand itself.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Passes four parallel arrays with one entry per item. Index 0 is typed stream and index 1
     * file, which is what the isStreaming checks rely on.
     */
    private static Playlist twoItems() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.fenvanix.washingtonusa.Radio111155", "Radio 111155");
        return expander.expand(new String[] {STREAM, RECORDED}, new String[] {"Live", "Recorded"},
                new String[] {"", ""}, new String[] {"stream", "file"}).build();
    }

    /**
     * An index of -1 means no EXTRA_TRACK_INDEX is added. Idling the main looper after
     * onStartCommand delivers posted work and local broadcasts before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every main-looper task due within millis. With 5000 ms tracks, runFor(5000) is enough
     * for the current item to complete.
     */
    private void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playingUri() {
        return service.getCurrentItem().uri;
    }

    @Test
    public void playsItemZeroThenNextWithStatesAndNotification() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Starting index 0 is expected to broadcast exactly two states, because the media info
        // sets no preparation delay.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(STREAM, playingUri());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Passing -1 sends no index, so NEXT and PREVIOUS move relative to the current item (0 to
        // 1, then back to 0).
        send(service.getNextAction(), -1);
        assertEquals(RECORDED, playingUri());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());

        send(service.getPreviousAction(), -1);
        assertEquals(STREAM, playingUri());
    }

    @Test
    public void completionFollowsRepeatMode() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Completing index 0 advances to index 1 even with repeat OFF; only the last item's end
        // stops playback.
        runFor(5000);
        assertEquals(RECORDED, playingUri());

        // OFF: the end of the last item stops.
        runFor(5000);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        // ALL_TRACKS: the end of the last item goes back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playing index 1 from the stopped state and letting it finish now wraps to index 0.
        send(service.getPlayAction(), 1);
        runFor(5000);
        assertEquals(STREAM, playingUri());

        // ONE_TRACK: the item ends and plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        runFor(5000);
        assertEquals(STREAM, playingUri());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        runFor(1000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The position read while paused must stay the same after another 1000 ms on the clock.
        int position = service.getPosition();
        runFor(1000);
        assertEquals(position, service.getPosition());

        // PLAY on the paused item resumes it where it was, without preparing again.
        states.clear();
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states);
        runFor(1000);
        assertTrue(service.getPosition() > position);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        // -1 is the position reported once no track is loaded.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void phoneCallPausesAndItsEndResumes() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The shadow TelephonyManager changes the call state, and idling lets the service see it.
        // The test expects RINGING to pause playback and IDLE to resume it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableItemReportsErrorAndStops() {
        // addException makes the shadow player throw this IOException for RECORDED. The test
        // expects one error broadcast whose message contains the item's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RECORDED), new IOException("refused"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Recorded"));
    }

    /** The download-and-play intent names a playlist the service lacks: it has the manager load it. */
    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Radio111155_PlaylistManager.createLoadIntent(app, "Radio111155_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Radio111155_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "Recorded");
        // The load request travels as an immutable PendingIntent. The first assertion compares the
        // next started service's action with it, so it checks that the service fired it.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Until the playlist arrives, the service is expected to report Preparing and to show the
        // title from EXTRA_TITLE.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Recorded", service.getNowPlayingText());

        // The static onPlaylistLoaded hands over the playlist with the awaited id, which ends the
        // wait; playback of index 1 from the intent then starts.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RECORDED, playingUri());
        assertTrue(service.isPlaying());

        // The manager's NOT_LOADED ends a wait with an error.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "another");
        service.onStartCommand(play, 0, 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Radio111155_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertFalse(errors.isEmpty());
    }
}
