package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the private file FILENAME, registers it with AudioCacheService
 * under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action;

        if (!file.exists()) {
            action = "com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = "com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
