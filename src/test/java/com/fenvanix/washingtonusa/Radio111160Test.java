/*
 * Checks that tapping row 0 of station 111160 plays its live address and that the row 0 and row 1
 * track-info dialogs show stream details and tag fields. A second test checks that stopping early
 * leaves no bound service connection.
 */
package com.fenvanix.washingtonusa;

import static com.fenvanix.washingtonusa.StationHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station 111160 as the launcher opens it, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Radio111160Test {
    /**
     * Compared with assertEquals, so the trailing slash must match the current item's uri too.
     */
    private static final String LIVE = "http://localhost:8086/radio111160/";

    @Test
    public void playsATappedTrackAndShowsTrackInfo() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111160_activity_title);
        station.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, station.audio.getState());
        assertEquals(LIVE, station.audio.getCurrentItem().uri);

        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        Dialog info = station.trackInfo();
        // Only the fixed prefix is checked, since the text after "Test tone " may vary.
        assertTrue(text(info, R.id.title_text).startsWith("Radio 111160 live\n\nRadio 111160 - Test tone "));
        // Built from the app's format strings with 32 and 64, so it follows any rewording.
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_bitrate, 64)));
        station.closeDialogs();

        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        info = station.trackInfo();
        assertEquals("Radio 111160", text(info, R.id.artist_text));
        assertEquals("Radio 111160 recordings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbindsIt() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111160_activity_title);
        // There is no tap and no runServices here, so the activity pauses, stops, restarts and
        // stops again with no playback started; afterwards the shadow application must list no
        // bound connections.
        station.controller.pause().stop().restart().stop();
        assertTrue(shadowOf(station.app).getBoundServiceConnections().isEmpty());
    }
}
