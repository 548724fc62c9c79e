/*
 * Checks station 111163's tap-to-play and track-info dialogs. It then checks that after the
 * activity is destroyed and rebuilt over an edited saved playlist, the service keeps its current
 * index on the track it was playing.
 */
package com.fenvanix.washingtonusa;

import static com.fenvanix.washingtonusa.StationHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Station 111163 as the launcher opens it, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Radio111163Test {
    /**
     * Must equal the current item's uri exactly, trailing slash included.
     */
    private static final String LIVE = "http://localhost:8086/radio111163/";

    @Test
    public void playsATappedTrackAndShowsTrackInfo() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111163_activity_title);
        station.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, station.audio.getState());
        assertEquals(LIVE, station.audio.getCurrentItem().uri);

        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        Dialog info = station.trackInfo();
        // Only the fixed prefix is checked; later text may vary.
        assertTrue(text(info, R.id.title_text).startsWith("Radio 111163 live\n\nRadio 111163 - Test tone "));
        // Both lines come from the app's format strings with 32 and 64.
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_bitrate, 64)));
        station.closeDialogs();

        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        info = station.trackInfo();
        assertEquals("Radio 111163", text(info, R.id.artist_text));
        assertEquals("Radio 111163 recordings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void aReloadedListKeepsTheServiceOnItsTrack() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111163_activity_title);
        station.tap(1);
        station.controller.pause().stop().destroy();
        station.runServices();
        // The stored list is an earlier one: it names the playing track otherwise, so only its address matches.
        Path saved = station.app.getFileStreamPath("Radio111163_playlist.json").toPath();
        String stored = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        // Both edits are plain text replacements. The title swap hits every occurrence. The index
        // swap matches only when the JSON has no space after the colon; otherwise the file keeps
        // index 1.
        stored = stored.replace(station.audio.getCurrentItem().title, "Recorded").replace("\"currentIndex\":1", "\"currentIndex\":0");
        Files.write(saved, stored.getBytes(StandardCharsets.UTF_8));
        // A new activity of the same class and intent goes through Robolectric's full setup while
        // the edited file is on disk.
        Robolectric.buildActivity(station.activity.getClass(), station.activity.getIntent()).setup();
        station.runServices();
        // The edited list says index 0 and carries another title, yet the service must still
        // report 1, the row tapped at the start.
        assertEquals(1, station.audio.getPlaylist().getCurrentIndex());
    }
}
