/*
 * Drives AudioCacheService through its intents against a local HTTP server. The service asks for
 * worker services with startService; under Robolectric these only pile up in the application's
 * started-service queue, so each test takes those intents and builds and starts the workers
 * itself. Results arrive as local broadcasts, which the receiver collects in broadcasts. Downloads
 * run on real threads, so await and awaitState poll: they idle the main looper and sleep until the
 * expected broadcast or state appears.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache: DOWNLOAD and DELETE through AudioCacheService and its workers, a failed
 * download, and saving and loading the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 40000 zero bytes; only the length matters, since it is compared with the size of the cached
     * file.
     */
    private static final byte[] TRACK = new byte[40000];
    private HttpServer server;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    private Application app;
    /**
     * Holds the slow handler between its two halves; tearDown counts it down, so a handler still
     * waiting ends before the server stops.
     */
    private final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
    /**
     * Every cache service a test creates, so tearDown can destroy each of them.
     */
    private final List<org.robolectric.android.controller.ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The support library's broadcast manager outlives a test: drop the screens of earlier tests.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system choose a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio111155/recorded.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A 200 answer with an HTML content type and an empty body; the tests expect it to end
            // in ERROR, not in a cached track.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // Announces twice the track's length but sends half, then waits on release, so the
            // download stays unfinished until the test lets it go.
            exchange.sendResponseHeaders(200, TRACK.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
                out.flush();
                release.await();
                out.write(TRACK);
            } catch (InterruptedException | java.io.IOException e) {
                // The client has gone.
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio111155/recorded.mp3";
        app = RuntimeEnvironment.getApplication();
        NetworkUtils.appContext = app; // as AndromoActivity hands it in when a screen opens
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.fenvanix.washingtonusa.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: unregister everything.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (org.robolectric.android.controller.ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        // Lets a slow handler that no test released finish, so that stop does not have to wait on
        // it.
        release.countDown();
        server.stop(0);
        // Removes the temporary download file that AudioCacheMap names for url, so no partial
        // track survives into the next test.
        new File(new AudioCacheMap(null).getTempPath(url)).delete();
    }

    @Test
    public void downloadEndsCachedWithItsStateBroadcast() throws Exception {
        download(url);
        File file = new File(service.getCachePath(url));
        assertTrue(service.isCached(url));
        assertEquals(TRACK.length, file.length());
        Intent status = last("STATUS_CHANGE");
        assertEquals("DOWNLOADED", status.getStringExtra("com.fenvanix.washingtonusa.extra.STATUS"));
        assertEquals(url, status.getStringExtra("com.fenvanix.washingtonusa.extra.FILE"));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(url);
        File file = new File(service.getCachePath(url));
        broadcasts.clear();
        service.onStartCommand(command("DELETE", url), 0, 2);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void downloadFromAnAddressThatDoesNotAnswerBroadcastsTheError() throws Exception {
        // A port taken from a socket that is then closed has no listener, so connecting to it is
        // refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/radio111155/recorded.mp3";
        socket.close();
        download(dead);
        Intent error = await("ERROR");
        // The FILE extra only has to contain the address, not equal it.
        assertTrue(error.getStringExtra("com.fenvanix.washingtonusa.extra.FILE").contains(dead));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(dead).state);
        assertFalse(service.isCached(dead));
    }

    @Test
    public void anErrorStatusOrAWebPageIsNoTrack() throws Exception {
        String base = url.substring(0, url.indexOf("/radio111155/"));
        // No handler is registered for missing.mp3, so the server answers 404; page.html answers
        // 200 with a web page. Both must end in ERROR with no cached file.
        for (String wrong : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            download(wrong);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(wrong).state);
            assertFalse(new File(service.getCachePath(wrong)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = url.replace("radio111155/recorded.mp3", "slow.mp3");
        service.onStartCommand(command("DOWNLOAD", slow), 0, 1);
        org.robolectric.android.controller.ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        awaitState(slow, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        // The cancel queues another FileDownloader intent; it is delivered to the same downloader
        // instance, as a second start command, with startId 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only after the cancel is delivered does the slow handler go on, so the download has to
        // stop in CANCELLED and leave no file.
        release.countDown();
        awaitState(slow, CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(slow));
        assertFalse(new File(service.getCachePath(slow)).exists());
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() throws Exception {
        app.deleteFile("test_cache.dat");
        service.changeFile("test_cache.dat");
        // The cache file was just deleted, so the worker that changeFile queues is expected to end
        // with ERROR.
        runStartedService();
        await("ERROR");
        download(url);
        // The download queues a worker whose run the test expects to broadcast SAVED.
        runStartedService();
        await("SAVED");
        broadcasts.clear();
        AudioCacheService.registerCache("test_cache.dat", null);

        // A second service opening the same file must broadcast LOADED and know the downloaded
        // track under the same path.
        AudioCacheService other = startCacheService();
        other.changeFile("test_cache.dat");
        runStartedService();
        await("LOADED");
        assertTrue(other.isCached(url));
        assertEquals(service.getCachePath(url), other.getCachePath(url));
    }

    @Test
    public void aChangeWhileTheMapIsBeingSavedIsSavedLater() throws Exception {
        app.deleteFile("test_cache.dat");
        service.changeFile("test_cache.dat");
        runStartedService();
        await("ERROR");
        download(url);
        // The save intent is taken but not run yet, so the status change below falls between the
        // queuing of the save and its run.
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        service.setStatus(url, CacheItem.CacheState.NONE);
        Thread.sleep(5);
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        await("SAVED");

        // Destroying the first service must queue another AudioCacheSaver for the same file, so
        // the change made during the save is written as well.
        services.remove(0).destroy();
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), next.getComponent().getClassName());
        assertEquals("test_cache.dat", next.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME"));
        AudioCacheService.registerCache("test_cache.dat", null);
    }

    @Test
    public void aDownloadQueuedUnderAnotherCacheFileIsAnnouncedAndPlayedOnce() throws Exception {
        app.deleteFile("earlier_cache.dat");
        app.deleteFile("later_cache.dat");
        service.changeFile("later_cache.dat");
        runStartedService();
        await("ERROR");
        download(url);
        // The download below is queued while earlier_cache.dat is the current file.
        service.changeFile("earlier_cache.dat");
        drainStartedServices();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD", url).putExtra("com.fenvanix.washingtonusa.extra.OVERWRITE", true)
            .putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true)
            .putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", play), 0, 1);
        Intent queued = shadowOf(app).getNextStartedService();
        // Back on the later file, whose map tracks the track, while the download for the earlier one runs.
        service.changeFile("later_cache.dat");
        broadcasts.clear();
        Robolectric.buildService(FileDownloader.class, queued).create().startCommand(0, 1);
        await("DOWNLOADED");
        drainStartedServices();
        // Runs work posted to the main thread, including the autoplay broadcast, before the counts
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one DOWNLOADED broadcast and one play broadcast, whichever file's map reports
        // the finished download.
        assertEquals(1, broadcasts.stream().filter(intent -> intent.getAction().endsWith("broadcast.DOWNLOADED")).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(intent -> "test.PLAY".equals(intent.getAction())).count());
        AudioCacheService.registerCache("earlier_cache.dat", null);
        AudioCacheService.registerCache("later_cache.dat", null);
    }

    private AudioCacheService startCacheService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private void download(String from) throws Exception {
        broadcasts.clear();
        service.onStartCommand(command("DOWNLOAD", from), 0, 1);
        runStartedService();
        // Only url has a handler that serves a track; any other address is expected to end in
        // ERROR.
        await(from.equals(url) ? "DOWNLOADED" : "ERROR");
    }

    private Intent command(String action, String from) {
        return new Intent("com.fenvanix.washingtonusa.AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", from);
    }

    /** Starts the worker that the service asked for, as the system would. */
    private void runStartedService() throws Exception {
        // Takes the oldest intent from the application's started-service queue and starts a
        // service of the class that the intent names.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends android.app.Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Drops the workers started so far, but runs the cache updater's work in place. */
    private void drainStartedServices() {
        // Loops until the queue is empty, when getNextStartedService returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioCacheUpdater.class.getName().equals(started.getComponent().getClassName())) {
                // onHandleIntent is called directly, so the map update finishes on this thread
                // before the next intent is taken.
                Robolectric.buildService(AudioCacheUpdater.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds with 20 ms of sleep, about ten seconds; each round idles the main
        // looper first so that broadcasts sent from worker threads reach the receiver.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = last(action);
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void awaitState(String track, CacheItem.CacheState state) throws InterruptedException {
        // Polls with the same bound as await, then asserts, so a timeout fails with the state that
        // was actually reached.
        for (int i = 0; i < 500 && service.getCacheItem(track).state != state; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, service.getCacheItem(track).state);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps scanning past earlier matches, so the newest broadcast with that action is
            // returned.
            if (intent.getAction().endsWith("broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }
}
