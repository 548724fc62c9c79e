/*
 * Plays station 111190 from row 0 and checks its info dialogs: playback must reach Playing on the
 * live URI, row 0's dialog must show the bitrate, and row 1's dialog the artist and year tags, all
 * on one harness.
 */
package com.fenvanix.washingtonusa;

import static com.fenvanix.washingtonusa.StationHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station 111190 as the launcher opens it, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Radio111190Test {
    @Test
    public void playsATappedTrackAndShowsTrackInfo() throws Exception {
        StationHarness station = new StationHarness(R.string.Radio111190_activity_title);
        station.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, station.audio.getState());
        // Exact match, so host, port and trailing slash must all agree.
        assertEquals("http://localhost:8086/radio111190/", station.audio.getCurrentItem().uri);

        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        Dialog info = station.trackInfo();
        // Only the prefix is pinned, so any text after "Test tone " passes; the blank line splits
        // the live name from the rest.
        assertTrue(text(info, R.id.title_text).startsWith("Radio 111190 live\n\nRadio 111190 - Test tone "));
        // Formatted from the same resource with 64, so only the number, not the wording, is
        // pinned.
        assertTrue(text(info, R.id.shoutcast_text).contains(station.activity.getString(R.string.metadata_bitrate, 64)));
        station.closeDialogs();

        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        info = station.trackInfo();
        assertEquals("Radio 111190", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
