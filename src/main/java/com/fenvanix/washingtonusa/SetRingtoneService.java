/*
 * Each request runs on the IntentService worker thread: onHandleIntent validates the item, passes
 * the stream from open to store, then makes the resulting media store Uri the default sound for
 * the requested type. Any IOException or RuntimeException along the way ends as an ERROR broadcast
 * instead of RINGTONE_SET, so either outcome goes back as one local broadcast. Once called, store
 * takes over the input stream and closes it whether or not the copy works.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The track (AUDIO_ITEM) is copied from its asset (in AUDIO_FOLDER), its cached file or its
 * URL to shared storage, registered with the media store and set through RingtoneManager. Answers
 * RINGTONE_SET (RINGTONE_URI) or ERROR (ERROR_MESSAGE); a live stream is refused.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioItem item = request.getParcelableExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM");
        String folder = request.getStringExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the sound is set as the phone ringtone.
        int type = request.getIntExtra(
            "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE
        );
        Intent reply;

        try {
            // A missing item and a live stream are raised as IOExceptions so they share the catch
            // below and its ERROR broadcast with a localized message.
            if (item == null) {
                throw new IOException(getString(R.string.ringtone_no_track));
            }

            if (item.type.isLiveStream()) {
                throw new IOException(getString(R.string.ringtone_live_stream));
            }

            Uri uri = store(open(item, folder), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            reply.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            reply = new Intent("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            // String.valueOf turns a null message, as from a bare NullPointerException, into the
            // text "null", so the extra is never null.
            reply.putExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The asset, else the track's file in the audio cache, else the track's URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the asset path is the uri alone; folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }

        // The cache is checked at the temp path AudioCacheMap.EMPTY gives for the uri, and the
        // network is used only when no such file exists.
        File cached = new File(AudioCacheMap.EMPTY.getTempPath(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * Copies the sound into the shared folder of its kind (Ringtones, Notifications, Alarms) and
     * returns its media store entry.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Notification and alarm map to their own folders; every other type, ringtone included,
        // goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : Environment.DIRECTORY_RINGTONES;
        // The name comes from the cache path of the uri, so one track always gets the same file
        // name.
        String name = new File(AudioCacheMap.EMPTY.getTempPath(item.uri)).getName();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        OutputStream out;

        try {
            // From Android 10 the entry is inserted first with a relative path and written through
            // the resolver; uri is set here so a failed copy can delete the half-made entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (uri == null) {
                    throw new IOException(getString(R.string.ringtone_not_stored));
                }

                out = resolver.openOutputStream(uri);
            } else {
                // If the folder cannot be made, the FileOutputStream constructor fails with an
                // IOException.
                File directory = Environment.getExternalStoragePublicDirectory(folder);
                directory.mkdirs();
                File file = new File(directory, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // uri stays null on this path, so the catch has nothing to delete and the insert
                // after the copy runs.
                uri = null;
            }

            try {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed even when a read or write fails midway.
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // Only an entry made by the Android 10 path is removed before the error is rethrown.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }

            throw e;
        } finally {
            in.close();
        }

        if (uri == null) {
            // Before Android 10 the file is written first and then entered with its path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);

            if (uri == null) {
                throw new IOException(getString(R.string.ringtone_not_stored));
            }
        }

        return uri;
    }
}
