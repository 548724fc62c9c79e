/*
 * Exercises the station screen end to end through StationHarness, opened by the station's title
 * resource. Each test taps list rows, opens context or options menus, or clicks controls, then
 * checks the AudioService state, dialog and view text, or the activity that was started. The
 * restart test opens a second harness after destroying the first, to check that shuffle and repeat
 * choices carry over.
 */
package com.fenvanix.washingtonusa;

import static com.fenvanix.washingtonusa.StationHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station 111155 as the launcher opens it, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Radio111155Test {
    /**
     * URI of item 0; the recorded item's URI is this plus recorded.mp3, as the share test builds
     * it.
     */
    private static final String LIVE = "http://localhost:8086/radio111155/";

    @Test
    public void playsATappedTrackAndShowsTrackInfo() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111155_activity_title);
        // Opening the station is expected to list two tracks and to have already written the
        // playlist file.
        assertEquals(2, station.list().getAdapter().getItemCount());
        assertTrue(station.app.getFileStreamPath("Radio111155_playlist.json").exists());
        station.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, station.audio.getState());
        assertEquals(LIVE, station.audio.getCurrentItem().uri);

        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        Dialog info = station.trackInfo();
        // Item 0's title text is the item title, a blank line, then stream text; only its start is
        // compared.
        assertTrue(text(info, R.id.title_text).startsWith("Radio 111155 live\n\nRadio 111155 - Test tone "));
        // The expected text comes from the app's own format strings, with 32 listeners and a
        // bitrate of 64, so wording changes don't break the check.
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_bitrate, 64)));
        station.closeDialogs();

        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        info = station.trackInfo();
        assertEquals("Radio 111155", text(info, R.id.artist_text));
        assertEquals("Radio 111155 recordings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void controlsFollowTheServiceAndPausedTimeBlinks() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111155_activity_title);
        station.tap(1);
        // 2100 ms of playback shows as 0:02 in time_current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextView time = (TextView) station.activity.findViewById(R.id.time_current);
        assertEquals("0:02", time.getText().toString());
        station.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, station.audio.getState());
        // While paused, the time view is expected to blink, and 600 ms later it is invisible. PLAY
        // makes it visible again, and STOP resets it to 0:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        station.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, station.audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        station.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, station.audio.getState());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111155_activity_title);
        station.optionsMenu(R.id.shuffle_mode_on);
        station.optionsMenu(R.id.repeat_mode_single);
        // The first activity is paused, stopped and destroyed before a new harness opens; the
        // modes are then read from the service's playlist after a tap.
        station.controller.pause().stop().destroy();
        station = new StationHarness(R.string.Radio111155_activity_title);
        station.tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, station.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, station.audio.getPlaylist().repeatMode);
    }

    @Test
    public void sharesTheCurrentOrAChosenTrack() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111155_activity_title);
        station.tap(1);
        station.optionsMenu(R.id.share);
        // The options-menu share uses the playing item (index 1), while the context-menu share
        // uses the chosen row (index 0). Each text is "Listening to", the title and the URI.
        assertEquals("Listening to Radio 111155 recorded " + LIVE + "recorded.mp3", sharedText(station));
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Radio 111155 live " + LIVE, sharedText(station));
    }

    @Test
    public void upArrowReturnsToTheLauncher() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111155_activity_title);
        // The up item is expected to start MainActivity and finish this activity.
        station.optionsMenu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(station.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.activity.isFinishing());
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so successive calls read
     * successive shares.
     */
    private static String sharedText(StationHarness station) {
        return shadowOf(station.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
