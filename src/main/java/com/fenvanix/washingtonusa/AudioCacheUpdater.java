package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * saved file) that the track KEY is downloaded at PATH, saves that file and answers SAVED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvanix.washingtonusa.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.fenvanix.washingtonusa.extra.KEY");
        String path = request.getStringExtra("com.fenvanix.washingtonusa.extra.PATH");
        String action = "com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.SAVED";

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }

            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            action = "com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
