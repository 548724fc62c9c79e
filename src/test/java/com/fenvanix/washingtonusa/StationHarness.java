package com.fenvanix.washingtonusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that a station test needs under Robolectric: opens the launcher, taps the
 * station's line, starts the station screen from the launched intent, runs the services the screen
 * starts (IntentServices through onHandleIntent; AudioService and AudioCacheService created here,
 * AudioService handed to bindService), sets MediaPlayer media info for the station's tracks and
 * waits for lookups against the stand-in stream server (stubs/StreamServer.java). When nothing
 * listens on localhost:8086 the server is started here and stopped when the tests end (.ci/run
 * starts its own first).
 */
final class StationHarness {
    private static Process server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final ActivityController<? extends Activity> controller;
    final Activity activity;

    /** Opens the station whose launcher line is getString(titleResId), until its list is shown. */
    StationHarness(int titleResId) throws Exception {
        // The support library's broadcast manager outlives a test: drop the screens of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        startServer();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lines = (ListView) launcher.findViewById(android.R.id.list);
        int line = 0;
        while (!app.getString(titleResId).equals(lines.getItemAtPosition(line)))
            line++;
        shadowOf(lines).performItemClick(line);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        String station = opened.getComponent().getShortClassName().replace(".", "");
        setMediaInfo(station);

        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        controller = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        activity = controller.get();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    /** MediaPlayer decodes nothing here: the recorded file lasts 5 s, a live stream doesn't end. */
    private void setMediaInfo(String station) {
        String[] files = app.getResources().getStringArray(
                app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName()));
        String[] types = app.getResources().getStringArray(
                app.getResources().getIdentifier(station + "_track_types", "array", app.getPackageName()));
        for (int i = 0; i < files.length; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]),
                    new ShadowMediaPlayer.MediaInfo("stream".equals(types[i]) ? 86_400_000 : 5_000, 0));
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row of the list at position, laid out. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        row(position).performClick();
        runServices();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        runServices();
    }

    /** Long-presses the row and picks the context menu entry titled getString(titleResId); false when absent. */
    boolean contextMenu(int position, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(titleResId).contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                runServices();
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the screen's managed dialogs. Robolectric's showDialog prepares a dialog only when it
     * creates it (a device prepares it on each show), so one closed here is prepared anew next time.
     */
    void closeDialogs() {
        for (int id = 0; id < 100; id++)
            if (shadowOf(activity).getDialogById(id) != null)
                activity.removeDialog(id);
    }

    /** Picks the options menu entry with that id. */
    void optionsMenu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        runServices();
    }

    /** Runs every service start queued so far, and what those start, idling the main looper between. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (service == AudioService.class)
                    audio.onStartCommand(started, 0, 1);
                else if (service == AudioCacheService.class)
                    cache.onStartCommand(started, 0, 1);
                else if (IntentService.class.isAssignableFrom(service)) {
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildIntentService(service.asSubclass(IntentService.class), started)
                            .create().get(), started);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main looper until done holds (background tasks reach the server), at most 10 s. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            runServices();
        }
    }

    /** Waits until the track info dialog shows (not the progress dialog before it) and returns it. */
    Dialog trackInfo() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Starts stubs/StreamServer.java on localhost:8086 unless something listens there already. */
    private static synchronized void startServer() throws Exception {
        for (int tries = 0; !listening(); tries++) {
            if (server == null) {
                server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StreamServer.java")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            }
            if (tries > 300)
                throw new AssertionError("stream server did not start");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 8086)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
