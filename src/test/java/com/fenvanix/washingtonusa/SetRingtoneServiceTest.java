/*
 * Starts SetRingtoneService with an audio item, a folder and a ringtone type, then reads its
 * answer from a local broadcast. Before each test, setUp registers one receiver for both answer
 * actions and writes a file at the cache path for the track's URL, and tearDown undoes both. The
 * remote-file case expects RINGTONE_SET carrying the URI that is now the default ringtone, and the
 * live-stream case expects ERROR with no alarm default written.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService sets a cached track as the ringtone and refuses a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    // Nothing answers on port 1: the sound can only come from the cache.
    private static final String URL = "http://127.0.0.1:1/radio111155/recorded.mp3";
    /**
     * The receiver fills this list when the main looper is idled, and setAs reads only its first
     * entry.
     */
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };
    private Application app;
    private File cached;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
        // A filter may hold more categories than an intent, so adding the default category lets
        // answers that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Writing the file where AudioCacheMap.EMPTY maps URL means the service finds the track
        // already cached.
        cached = new File(AudioCacheMap.EMPTY.getTempPath(URL));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4000]);
        }
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Deleting the file keeps one test's cached track from reaching the next test.
        cached.delete();
    }

    @Test
    public void aCachedTrackIsSetAsTheRingtone() throws Exception {
        Intent answer = setAs(AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET", answer.getAction());
        assertEquals(
            Uri.parse(answer.getStringExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_URI")),
            RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
        );
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        Intent answer = setAs(AudioItem.TrackType.LIVE_STREAM, RingtoneManager.TYPE_ALARM);
        assertEquals("com.fenvanix.washingtonusa.SetRingtoneService.ERROR", answer.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Starts the service as a station does and waits for its answer. */
    private Intent setAs(AudioItem.TrackType trackType, int ringtoneType) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM",
            new AudioItem(URL, "Recorded tone", "", trackType));
        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The loop polls up to 500 times at 20 ms, about 10 s in all, and idles the main looper
        // each round so the broadcast is delivered. It stops at the first answer.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no answer arrived in time, the list is empty and get(0) throws, which fails the test.
        return answers.get(0);
    }
}
