/*
 * Tests the Playlist model directly, and tests Radio111155_PlaylistManager by calling
 * onHandleIntent on a Robolectric-built service. setUp resets the support library's broadcast
 * manager singleton and the static current playlist, builds the manager, and records every manager
 * broadcast named PREFIX plus broadcast plus a name. handle runs one intent on the test thread,
 * idles the looper so local broadcasts arrive, and returns the status read back from the manager.
 * Tests then check that status, the newest broadcast and the static current playlist. Because the
 * current playlist is static, setting it in one test would leak into later tests without the
 * reset.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist model, and station 111155's manager loading, expanding and saving it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Private app file the manager saves to and loads from; the tests also back-date and overwrite
     * it through getFileStreamPath and openFileOutput.
     */
    private static final String FILE = "Radio111155_playlist.json";
    /**
     * Actions and broadcasts start with this; action() strips it, so broadcast names compare as,
     * for example, broadcast.PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.fenvanix.washingtonusa.Radio111155.PlaylistManager.";
    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.fenvanix.washingtonusa.PlaylistManager.extra.";

    private Context context;
    private Radio111155_PlaylistManager manager;
    /**
     * All received broadcasts, oldest first: lastBroadcast reads the newest, and the cancel test
     * reads the first.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // The support library's broadcast manager outlives a test: drop the screens of earlier tests.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        manager = Robolectric.buildService(Radio111155_PlaylistManager.class).create().get();
        Radio111155_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent that names categories matches only a filter that holds each of them, so
        // CATEGORY_DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private PlaylistStatus handle(Intent intent)
    {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Radio111155_PlaylistManager.readStatus(manager);
    }

    private Intent lastBroadcast()
    {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent intent)
    {
        // Expects the action to start with PREFIX; anything else yields a wrong substring or an
        // exception.
        return intent.getAction().substring(PREFIX.length());
    }

    /** The definition the activity hands to the manager before EXPAND. */
    private static Playlist definition()
    {
        // Only the folder, source and id are set here; no track arrays are given, and EXPAND
        // supplies them later as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.folder = "Radio111155/radio_playlist_482854_504518_111155";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = "com.fenvanix.washingtonusa.Radio111155";
        return expander.build();
    }

    private Intent expandIntent()
    {
        // The extras hold string-array resource ids for files, titles, descriptions and track
        // types, not the arrays themselves.
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio111155_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio111155_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio111155_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio111155_track_types);
        return intent;
    }

    private Intent saveIntent()
    {
        return new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Items get titles Track 0, Track 1 and so on, and the titles double as descriptions. The
     * types array has one "file" entry whatever the size; a size of 0 gives an empty playlist.
     */
    private static Playlist playlist(String id, int size)
    {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "http://localhost:8086/radio111155/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(id, "name").expand(files, titles, titles, new String[] {"file"}).build();
    }

    @Test
    public void expandSaveAndLoadGiveBackTheStationsPlaylist()
    {
        Radio111155_PlaylistManager.setCurrentPlaylist(definition());

        // Expanding the definition is expected to give two items: index 0 a live stream and index
        // 1 a downloadable recording. The broadcast carries the playlist id.
        assertEquals(PlaylistStatus.EXPANDED, handle(expandIntent()));
        assertEquals("broadcast.PLAYLIST_EXPANDED", action(lastBroadcast()));
        Playlist expanded = Radio111155_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.fenvanix.washingtonusa.Radio111155", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, expanded.size());
        assertEquals("http://localhost:8086/radio111155/", expanded.getUri(0));
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("http://localhost:8086/radio111155/recorded.mp3", expanded.getUri(1));
        assertFalse(expanded.getItem(1).type.isLiveStream());
        assertTrue(expanded.getItem(1).isDownloadable());

        assertEquals(PlaylistStatus.SAVED, handle(saveIntent()));
        assertEquals("broadcast.PLAYLIST_SAVED", action(lastBroadcast()));

        // A file that was just saved loads as FRESH. The loaded playlist is a new object that
        // still matches the expanded one by id and item by item.
        assertEquals(PlaylistStatus.FRESH, handle(Radio111155_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals("broadcast.PLAYLIST_LOADED", action(lastBroadcast()));
        Playlist loaded = Radio111155_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++)
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        assertEquals("Radio 111155 recorded", loaded.getItem(1).title);
    }

    @Test
    public void loadOfAMissingOrStaleFileLoadsNothing() throws Exception
    {
        // With no file, NOT_FOUND appears both as the returned status and as the STATUS extra of
        // the NOT_LOADED broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(Radio111155_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(lastBroadcast()));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        Radio111155_PlaylistManager.setCurrentPlaylist(playlist("old", 1));
        assertEquals(PlaylistStatus.SAVED, handle(saveIntent()));
        Radio111155_PlaylistManager.setCurrentPlaylist(null);
        // Back-dating by 2 * 86400000 = 172800000 ms, two days, puts the file past the one-day
        // default. The load is then STALE and leaves the current playlist null.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Without a max age the manager allows one day.
        Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PlaylistStatus.STALE, handle(load));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio111155_PlaylistManager.getCurrentPlaylist());

        // A file that holds no playlist fails the loader without an exception: ERROR_LOADING.
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(Radio111155_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(lastBroadcast()));
    }

    @Test
    public void advanceAndPreviousFollowRepeat()
    {
        Playlist p = playlist("a", 3);
        // A new playlist starts at -1. With repeat OFF, advance gives 0, 1 and 2, then -1 past the
        // end, which leaves the index at 2. previous steps down to 0, then gives -1, which leaves
        // it at 0.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and advance from 2 gives 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));

        // ONE_TRACK repeats only on an AUTOMATIC advance. A MANUAL advance still moves on, and
        // from the last index, 2, it wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, p.advance(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(2);
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));

        assertEquals(-1, playlist("empty", 0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd()
    {
        // Under SHUFFLE, eight MANUAL advances over eight items return each index exactly once,
        // and a ninth gives -1 under repeat OFF. previous then returns a valid index other than
        // the last one played.
        Playlist p = playlist("a", 8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 8; i++)
            played.add(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(8, played.size());
        assertFalse(played.contains(-1));
        int last = p.getCurrentIndex();
        assertEquals(-1, p.advance(Playlist.AdvanceReason.MANUAL));
        int previous = p.previous();
        assertTrue(p.isValidIndex(previous) && previous != last);

        // With ALL_TRACKS, a shuffled advance from the last played item yields a valid index
        // instead of -1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(last);
        assertTrue(p.isValidIndex(p.advance(Playlist.AdvanceReason.MANUAL)));
    }

    @Test
    public void indexesLookupAndMatching()
    {
        Playlist p = playlist("a", 2);
        // Out-of-range indexes, here 2 on a two-item list and -1, are expected to leave the
        // current index at 1.
        p.setCurrentIndex(1);
        p.setCurrentIndex(2);
        p.setCurrentIndex(-1);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(1));
        assertFalse(p.isCurrentIndex(0));
        assertFalse(p.isValidIndex(2));
        assertNull(p.getItem(2));
        assertNull(p.getUri(-1));
        assertEquals("Track 1", p.getCurrentItem().title);

        // indexOf matches the whole item, so a renamed title breaks the match. indexOfUri matches
        // the URI alone and gives -1 for null.
        AudioItem copy = new AudioItem(p.getUri(1), "Track 1", "Track 1", AudioItem.TrackType.REMOTE_FILE);
        assertEquals(1, p.indexOf(copy));
        copy.title = "renamed";
        assertEquals(-1, p.indexOf(copy));
        assertEquals(1, p.indexOfUri(copy.uri));
        assertEquals(-1, p.indexOfUri(null));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(copy, null));

        // isSamePlaylist compares ids, not contents: a one-item list with id "a" matches while
        // equals does not, and two lists with null ids never match.
        Playlist reloaded = playlist("a", 1);
        assertTrue(p.isSamePlaylist(reloaded));
        assertFalse(p.equals(reloaded));
        assertFalse(p.isSamePlaylist(playlist("b", 2)));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(playlist(null, 1).isSamePlaylist(playlist(null, 1)));
    }

    @Test
    public void stationTracksAreExpandableAndItemsTravelInParcels()
    {
        assertTrue(Playlist.isExpandable(context, R.array.Radio111155_track_types, R.array.Radio111155_track_files));

        // The asset item is written to a Parcel, rewound with setDataPosition(0) and read back.
        // The copy keeps artist and type, and an asset is neither downloadable nor shareable.
        AudioItem item = new AudioItem("intro.mp3", "Intro", "Bundled", AudioItem.TrackType.parse("asset"));
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(back.isSameAs(item));
        assertTrue(back.isAsset());
        assertFalse(back.isDownloadable());
        assertFalse(back.hasShareableUri());
        assertEquals("Artist", back.artist);
    }

    @Test
    public void cancelledWorkReportsCancelled()
    {
        // After cancel, build is expected to return null even though tracks were given.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", "n");
        expander.cancel();
        assertNull(expander.expand(new String[] {"x"}, new String[0], new String[0], new String[0]).build());

        Playlist unexpanded = definition();
        Radio111155_PlaylistManager.setCurrentPlaylist(unexpanded);
        // CANCEL goes through onStartCommand before EXPAND is handled directly. The expansion then
        // reports ERROR with CANCELLED_EXPANDING as the first broadcast and leaves the very same
        // unexpanded object as the current playlist.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(expandIntent());
        assertEquals("broadcast.ERROR", action(broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(Radio111155_PlaylistManager.getCurrentPlaylist() == unexpanded);
    }
}
