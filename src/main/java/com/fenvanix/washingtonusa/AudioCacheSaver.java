package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name and answers
 * SAVED, CANCELLED (no map registered) or ERROR with FILENAME. It is started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.CANCELLED";

        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fenvanix.washingtonusa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The notification of the cache workers, on AudioCacheService's "audio_cache" channel.
     */
    static android.app.Notification savingNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .build();
    }
}
