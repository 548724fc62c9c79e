/*
 * Keeps an in-memory AudioCacheMap of audio tracks for one named cache file, starts downloads
 * through FileDownloader, and loads and saves the map through the AudioCacheLoader and
 * AudioCacheSaver services. Four local broadcast receivers registered in onCreate turn worker
 * replies into map updates and into the service's own AudioCache broadcasts. Downloads that belong
 * to another cache file are handed to AudioCacheUpdater. A static registry keyed by file name
 * hands maps to the saver and between files. The service is in the foreground while
 * activeDownloads is above zero; when the count drops to zero it saves any unsaved changes and
 * leaves the foreground.
 */
package com.fenvanix.washingtonusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background worker that helps with audio caching.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Set to the current time by statusListener on every status change and when a load completes.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Copied from savingStartTime only when a SAVED reply names the file being saved, so a
     * cancelled or failed save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken just before the saver starts, so any status change during the save has a later time
     * and still counts as unsaved once the reply arrives.
     */
    private long savingStartTime;
    /**
     * Name of the file a plain load was started for, or empty. loadFile ignores a repeat request
     * for this name. The CANCELLED, FILE_NOT_FOUND and ERROR loader replies act only on a match.
     */
    private String loadingFileName;
    /**
     * Name of the file being saved, or empty. startSaving refuses a second save of the same name
     * while this is set, and saver replies for other names are ignored. onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the file the current cacheMap belongs to. It stays empty until changeFile activates
     * a file, and saves and fallback file names use it.
     */
    private String currentFileName = "";
    /**
     * When non-empty, it is loaded after the next saver reply for the file being saved. loadFile
     * clears it once a load for that name starts.
     */
    private String pendingFileName = "";
    /**
     * Static, so it is shared by every instance of the service and by any code that calls
     * getCache. It is created on the first registerCache call. A ConcurrentHashMap accepts no null
     * values, which is why a null map is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every outgoing AudioCache broadcast and every receiver registration goes
     * through it, so these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each of these receivers is created and registered once in onCreate, then unregistered and
     * set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads started by download() that have not yet finished. Each finishing path
     * decrements it and clamps it at zero. At zero it saves and leaves the foreground. Example:
     * two downloads give 2; the first DOWNLOADED gives 1 and the service stays in the foreground;
     * the second gives 0, so saveIfChanged and stopForeground run.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the PROGRESS updates and startForeground share one builder and
     * one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheBinding.StatusListener externalListener;
    /**
     * URLs handed to FileDownloader that are still unfinished. It is set back to null whenever it
     * empties, so every use checks for null. download() returns early for a URL already in it, so
     * the same URL is not queued twice.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns delete results reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * with the file path in the message. activateFile and the merge load attach it to each map the
     * service adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(
                String track,
                String path,
                boolean success
            ) {
                if (success) {
                    broadcastDeleted(track, path);
                } else {
                    broadcastErrorMessage(
                        track,
                        getString(R.string.unable_to_delete_file, path)
                    );
                }
            }
        };
    /**
     * The map for currentFileName. activateFile and a merge load replace it, and onDestroy sets it
     * to null, which is why the CacheBinding methods check it first. This first instance gets
     * statusListener only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastChangeTime before anything else, so every status change marks the map as unsaved.
     * It then broadcasts STATUS_CHANGE with the state's enum name and the track key.
     */
    private CacheBinding.StatusListener statusListener =
        new CacheBinding.StatusListener() {
            @Override
            public final void onStatusChanged(
                String key,
                CacheItem.CacheState status
            ) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(
                    "com.fenvanix.washingtonusa.AudioCache.broadcast.STATUS_CHANGE"
                );
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.STATUS",
                    status.name()
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.FILE",
                    key
                );
                broadcastManager.sendBroadcast(intent);
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Ignores a null or empty key. A non-null map is stored under the key, replacing any earlier
     * one, and a null map removes the entry.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if (
            key != null &&
            key.length() > 0
        ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (
            key != null &&
            key.length() > 0 &&
            cacheMaps != null
        ) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Saves the current map under currentFileName only after a status change newer than the last
     * confirmed save. While currentFileName is empty, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" + filename flag into the "AudioCacheService" preferences (mode 0,
     * private). loadIfNotMissing reads this flag to skip merge loads for that name. apply() writes
     * asynchronously.
     */
    private static void markNotFound(
        Context context,
        String filename
    ) {
        if (
            filename != null &&
            filename.length() > 0
        ) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                0
            );

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(
                        "notfound_" + filename,
                        true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty key, a non-null map and no save of the same key already under way. The
     * saver intent carries only the file name, so the map is first placed in the static registry
     * under that name.
     */
    private void startSaving(
        String key,
        AudioCacheMap cacheMap
    ) {
        if (
            key != null &&
            key.length() > 0 &&
            cacheMap != null &&
            !key.equals(this.savingFileName)
        ) {
            Intent intent = new Intent(
                this,
                AudioCacheSaver.class
            );
            AudioCacheService.registerCache(
                key,
                cacheMap
            );
            intent.putExtra(
                "com.fenvanix.washingtonusa.extra.FILENAME",
                key
            );
            // Set before the saver starts, so a second call for the same key is rejected until a
            // saver reply, or onDestroy, clears the name.
            this.savingFileName = key;
            this.savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(
                this,
                intent
            );
        }
    }

    /**
     * Makes filename current. If the registry has no map for it, a fresh map is registered and a
     * load is started; its data arrives later through the LOADED reply. Otherwise the registered
     * map is adopted with this service's listeners, and the outgoing map is merged into it when
     * updateExisting is set.
     */
    private void activateFile(
        String filename,
        boolean updateExisting
    ) {
        AudioCacheMap existing = AudioCacheService.getCache(filename);

        if (existing == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(
                filename,
                cacheMap
            );
            this.loadFile(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;

            // No merge when the registered map is already the current one; otherwise a map would
            // be merged into itself.
            if (
                updateExisting &&
                cacheMap != null &&
                existing != cacheMap
            ) {
                existing.mergeFrom(cacheMap);
            }

            cacheMap = existing;
        }

        // Set after the load is started. The plain LOADED reply is acted on only when its name
        // matches this field.
        this.currentFileName = filename;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it was started for the
     * current cache file, or when the current map already tracks its URL. Each finishing action
     * (DOWNLOADED, CANCELLED, ERROR) can release one activeDownloads slot.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.AUDIO_CACHE_FILENAME");
            boolean is_current;

            // The AUDIO_CACHE_FILENAME extra is the currentFileName that download() or
            // cancelDownload() put into the request, so a match means the download belongs to the
            // current map.
            if (filename != null && filename.equals(currentFileName)) {
                is_current = true;
            } else {
                is_current = false;
            }

            if ("com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

                // The DOWNLOADING step marks the track and adds it to pendingDownloads (download()
                // usually added it already, and the set ignores duplicates). It then re-broadcasts
                // the event under the AudioCache action name with the same URI and path.
                if (
                    track != null &&
                    track.length() > 0 &&
                    (is_current || cacheMap.isTracked(track))
                ) {
                    String path = intent.getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH");
                    cacheMap.setStatus(track, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(track);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track);
                    newIntent.putExtra("com.fenvanix.washingtonusa.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }

            if (
                "com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADED".equals(action)
            ) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

                // The DOWNLOADED step marks the track as downloaded and runs any autoplay
                // PendingIntent that came with the broadcast. When the download was not for the
                // current file, it also hands the result to AudioCacheUpdater below.
                if (track != null && track.length() > 0) {
                if (
                    is_current ||
                    cacheMap.isTracked(track)
                ) {
                    String path = intent.getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH");
                    cacheMap.setDownloaded(track, true);
                    cacheMap.setStatus(track, CacheItem.CacheState.DOWNLOADED);

                    if (
                        intent.getBooleanExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false)
                    ) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT");

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Computed before the track is removed from pendingDownloads, because
                    // isPending would return false afterwards. For a current-file download, a slot
                    // is released even when the track was not pending.
                    boolean changed_pending = is_current || AudioCacheService.this.isPending(track);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(track);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(track, path);

                    if (changed_pending) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                    // A download for another cache file: let the updater record it there.
                    if (!is_current) {
                        // All extras of the DOWNLOADED broadcast are copied, so AUTOPLAY and
                        // AUTOPLAY_INTENT travel with the request. The explicit KEY, PATH and
                        // AUDIO_CACHE_FILENAME extras are put after the copy. The request is sent
                        // only when the file name, track and path are all non-empty.
                        String path = intent.getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH");

                        if (
                            filename != null &&
                            !filename.isEmpty() &&
                            track != null &&
                            !track.isEmpty() &&
                            path != null &&
                            !path.isEmpty()
                        ) {
                            Intent updateIntent = new Intent(
                                "com.fenvanix.washingtonusa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // A track the current map tracks was announced and played above, so
                            // the reply only records it.
                            updateIntent.putExtra(
                                "com.fenvanix.washingtonusa.extra.ANNOUNCED",
                                cacheMap.isTracked(track)
                            );

                            updateIntent.putExtra(
                                "com.fenvanix.washingtonusa.extra.AUDIO_CACHE_FILENAME",
                                filename
                            );
                            updateIntent.putExtra(
                                "com.fenvanix.washingtonusa.extra.KEY",
                                track
                            );
                            updateIntent.putExtra(
                                "com.fenvanix.washingtonusa.extra.PATH",
                                path
                            );
                            // The request names AudioCacheUpdater, and its reply comes back as an
                            // AudioCacheUpdater broadcast handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updateIntent
                            );
                        }
                    }
                }
            }

            if (
                "com.fenvanix.washingtonusa.FileDownloader.broadcast.PROGRESS".equals(action)
            ) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

                // The PROGRESS step updates the download notification. It does not change the map
                // or the counters.
                if (
                    track != null &&
                    track.length() > 0 &&
                    (is_current || cacheMap.isTracked(track))
                ) {
                    long progress = intent.getLongExtra("com.fenvanix.washingtonusa.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.fenvanix.washingtonusa.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.fenvanix.washingtonusa.extra.TO_PATH");
                    // Strips the directory from TO_PATH for the notification text. It tries '/'
                    // and falls back to '\'. Example: "/files/cache/song.mp3" gives "song.mp3"; a
                    // path with no separator is shown whole, and a missing path shows "".
                    String filename_only = "";

                    if (path != null) {
                        filename_only = path;
                        int slash_index = filename_only.lastIndexOf('/');

                        if (slash_index < 0) {
                            slash_index = filename_only.lastIndexOf('\\');
                        }

                        if (slash_index >= 0) {
                            filename_only = filename_only.substring(slash_index + 1);
                        }
                    }

                    // The byte counts are narrowed to int for setProgress. A missing TOTAL_BYTES
                    // extra gives a maximum of 0.
                    NotificationCompat.Builder builder =
                        AudioCacheService.this.getNotificationBuilder();
                    Notification notification = builder
                        .setContentText(filename_only)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification rather than adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if (
                "com.fenvanix.washingtonusa.FileDownloader.broadcast.CANCELLED".equals(action)
            ) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

                if (track != null && track.length() > 0) {
                // The CANCELLED step sets the track to CANCELLED, then releases the pending entry
                // and a counter slot when the download was for the current file or still pending.
                if (
                    is_current ||
                    cacheMap.isTracked(track)
                ) {
                    cacheMap.setStatus(track, CacheItem.CacheState.CANCELLED);
                    boolean changed_pending = is_current || AudioCacheService.this.isPending(track);

                    if (changed_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(track);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                }
            }

            if (
                "com.fenvanix.washingtonusa.FileDownloader.broadcast.ERROR".equals(action)
            ) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");

                if (track != null && track.length() > 0) {
                // The ERROR step sets the track to ERROR. It then sends either an ERROR broadcast
                // carrying the downloader's message and the track, or the generic one with an
                // empty FILE extra. After that it releases the slot in the same way as CANCELLED.
                if (
                    is_current ||
                    cacheMap.isTracked(track)
                ) {
                    cacheMap.setStatus(track, CacheItem.CacheState.ERROR);
                    String error_message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");

                    if (
                        error_message != null &&
                        error_message.length() > 0
                    ) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE", error_message);
                        errorIntent.putExtra("com.fenvanix.washingtonusa.extra.FILE", track);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean changed_pending = is_current || AudioCacheService.this.isPending(track);

                    if (changed_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(track);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Reports a removed cached file with its URL and former path. Both the map's delete listener
     * and deleteCachedFile use it.
     */
    final void broadcastDeleted(
        String track,
        String path
    ) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FROM_URI",
            track
        );
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.TO_PATH",
            path
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download. The downloader receiver uses it for the current file, and the
     * updater receiver for downloads forwarded to another file.
     */
    final void broadcastDownloaded(
        String track,
        String path
    ) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvanix.washingtonusa.AudioCache.broadcast.DOWNLOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FROM_URI",
            track
        );
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.TO_PATH",
            path
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a plain load becomes current and when a merge load completes. For a merge it
     * carries the merged file's name, not currentFileName.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FILENAME",
            filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations. Listeners cannot tell from this broadcast which of
     * the two was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvanix.washingtonusa.AudioCache.broadcast.CANCELLED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FILENAME",
            filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message extra. It is used for loader
     * and saver failures and for download errors that arrive without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.washingtonusa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying a readable message. The FILE extra holds the track URL passed as
     * filename.
     */
    final void broadcastErrorMessage(
        String filename,
        String message
    ) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvanix.washingtonusa.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.ERROR_MESSAGE",
            message
        );
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FILE",
            filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up the broadcast manager and the notification channel. It makes sure the current map is
     * a private instance with the status listener attached, then registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The "audio_cache" id must match the
        // one in getNotificationBuilder. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                this.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is compared by identity. Replacing it here keeps the next line from
        // attaching this service's listener to that shared instance.
        if (
            cacheMap == null ||
            cacheMap == AudioCacheMap.EMPTY
        ) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusListener;

        // The five FileDownloader actions need the DEFAULT category, which every broadcast sent by
        // this class also adds.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilters = new IntentFilter("com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADED"); //$NON-NLS-1$
            downloaderFilters.addAction("com.fenvanix.washingtonusa.FileDownloader.broadcast.DOWNLOADING"); //$NON-NLS-1$
            downloaderFilters.addAction("com.fenvanix.washingtonusa.FileDownloader.broadcast.PROGRESS"); //$NON-NLS-1$
            downloaderFilters.addAction("com.fenvanix.washingtonusa.FileDownloader.broadcast.CANCELLED"); //$NON-NLS-1$
            downloaderFilters.addAction("com.fenvanix.washingtonusa.FileDownloader.broadcast.ERROR"); //$NON-NLS-1$
            downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                    downloaderReceiver,
                    downloaderFilters
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilters = new IntentFilter("com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.SAVED"); //$NON-NLS-1$
            saverFilters.addAction("com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.CANCELLED"); //$NON-NLS-1$
            saverFilters.addAction("com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.ERROR"); //$NON-NLS-1$
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                    saverReceiver,
                    saverFilters
                );
                // Starts with no save under way, so the first startSaving call is not blocked by a
                // null name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilters = new IntentFilter("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.LOADED"); //$NON-NLS-1$
            loaderFilters.addAction("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND"); //$NON-NLS-1$
            loaderFilters.addAction("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.CANCELLED"); //$NON-NLS-1$
            loaderFilters.addAction("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.ERROR"); //$NON-NLS-1$
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                    loaderReceiver,
                    loaderFilters
                );
                // Starts with no plain load under way, so loadFile's repeat check compares against
                // an empty name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilters = new IntentFilter("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                    updaterReceiver,
                    updaterFilters
                );
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless a plain load of that name is already under way.
     * It is started with startService, not as a foreground service. The LOADED reply makes it
     * current only if it still equals currentFileName.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.FILENAME",
                    filename
                );
                loadingFileName = filename;
                startService(intent);

                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply can change state during teardown.
     * Clearing savingFileName lets the final saveIfChanged start even while a save of the same
     * name is still running. Listeners are then detached, because the map may live on in the
     * static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, through which clients reach the
     * CacheBinding methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when no FILENAME is given. DOWNLOAD and DELETE pass the FROM_URI extra on. START and
     * SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        String action = intent.getAction();

        if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

            if (
                (filename == null || filename.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED false (the default), the save runs even when nothing changed,
            // though startSaving still skips an empty name or a save already under way.
            boolean only_if_changed = intent.getBooleanExtra(
                "com.fenvanix.washingtonusa.extra.ONLY_IF_CHANGED",
                false
            );

            if (!only_if_changed || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

            if (
                (filename == null || filename.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.SET_ITEM")) {
            // Not handled by this service.
        } else if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.fenvanix.washingtonusa.extra.OVERWRITE",
                false
            );
            boolean autoplay = intent.getBooleanExtra(
                "com.fenvanix.washingtonusa.extra.AUTOPLAY",
                false
            );
            PendingIntent autoplay_intent = intent.getParcelableExtra(
                "com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT"
            );
            this.download(
                url,
                overwrite,
                autoplay,
                autoplay_intent
            );
        } else if (action.equals("com.fenvanix.washingtonusa.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FROM_URI");
            this.deleteCachedFile(url);
        }

        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plain download: existing cached files are kept, and there is no autoplay.
     */
    @Override
    public final boolean downloadFile(String url) {
        return this.download(
            url,
            false,
            false,
            null
        );
    }

    /**
     * Acts only when the URL is cached and NetworkUtils.isDownloadAllowed() holds. An existing
     * file is deleted asynchronously; the entry is reset to READY and DELETED is broadcast only on
     * success. A file already gone is reset right away with no broadcast. Returns true for any
     * cached URL, even one with an empty path, and false otherwise.
     */
    @Override
    public final boolean deleteCachedFile(String url) {
        if (cacheMap != null) {
            if (
                url != null &&
                url.length() > 0 &&
                NetworkUtils.isDownloadAllowed() &&
                cacheMap.isCached(url)
            ) {
                final String path = cacheMap.getFilePath(url);
                final String track = url;

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        FileDeleter remover = new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(track, false);
                                        cacheMap.setStatus(track, CacheItem.CacheState.READY);
                                        broadcastDeleted(
                                            track,
                                            path
                                        );
                                    } else {
                                        broadcastErrorMessage(
                                            track,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                        );
                        remover.execute(path);
                        return true;
                    } else {
                        cacheMap.setDownloaded(track, false);
                        cacheMap.setStatus(track, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map; otherwise whatever the map reports for the
     * URL.
     */
    @Override
    public final String getCachePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        } else {
            return "";
        }
    }

    @Override
    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers always get an item back.
     */
    @Override
    public final CacheItem getCacheItem(String track) {
        if (cacheMap != null) {
            return cacheMap.getItem(track);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for a track that is QUEUED or DOWNLOADING. The status is
     * not changed here; the downloader's CANCELLED broadcast later sets it and releases the
     * counter slot.
     */
    @Override
    public final void cancelDownload(String track) {
        if (
            cacheMap != null &&
            track != null &&
            track.length() > 0
        ) {
            CacheItem.CacheState status = cacheMap.getState(track);

            if (
                status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING
            ) {
                Intent intent = new Intent(
                    "com.fenvanix.washingtonusa.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.FROM_URI",
                    track
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.AUDIO_CACHE_FILENAME",
                    currentFileName
                );
                startService(intent);
            }
        }
    }

    @Override
    public final void setStatus(
        String track,
        CacheItem.CacheState status
    ) {
        if (cacheMap != null) {
            cacheMap.setStatus(
                track,
                status
            );
        }
    }

    @Override
    public final void setProgress2(
        String track,
        int progress
    ) {
        if (cacheMap != null) {
            cacheMap.setProgress(
                track,
                progress
            );
        }
    }

    @Override
    public final void setDownloaded(
        String track,
        boolean downloaded
    ) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(
                track,
                downloaded
            );
        }
    }

    /**
     * Saves the current map under the given name, whether or not it has changed. startSaving's own
     * checks still apply.
     */
    private void saveFile(String filename) {
        this.startSaving(
            filename,
            this.cacheMap
        );
    }

    /**
     * The value is true when a status change came after the start of the last save that a SAVED
     * reply confirmed. Example: a change at 1000 ms and a save started at 1200 ms give false. A
     * further change at 1300 ms, while that save runs, gives true again.
     */
    private boolean hasUnsavedChanges() {
        return
            this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts a merge load of another file, unless markNotFound has flagged it or it is the current
     * file. The reply carries MERGE_AND_DELETE, and loadingFileName is not touched, so a plain
     * load under way is unaffected.
     */
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(
                    "AudioCacheService",
                    0
                );

                if (prefs != null) {
                    notFound = prefs.getBoolean(
                        "notfound_" + filename,
                        false
                    );
                }
            }

            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.FILENAME",
                    filename
                );
                intent.putExtra(
                    "com.fenvanix.washingtonusa.extra.MERGE_AND_DELETE",
                    true
                );
                this.startService(intent);
            }
        }
    }

    /**
     * Switches to another cache file. Example: current "a", change to "b": the map is registered
     * as "a" and saved, then "b" is activated without a merge. With no current name yet, the first
     * file is activated with a merge, so entries gathered in the unnamed map join any map already
     * registered for it.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    AudioCacheService.registerCache(
                        currentFileName,
                        this.cacheMap
                    );
                    this.saveFile(currentFileName);
                } else {
                    this.activateFile(
                        filename,
                        true
                    );
                    return;
                }
            }

            this.activateFile(
                filename,
                false
            );
        }
    }

    /**
     * Uses the support-library ArraySet, which keeps one entry per URL however often a track is
     * added.
     */
    private void addPendingDownload(String track) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(track);
    }

    final boolean isPending(String track) {
        return
            pendingDownloads != null &&
            track != null &&
            pendingDownloads.contains(track);
    }

    /**
     * An already pending URL returns true without touching the counter. Otherwise a slot is taken
     * and the service enters the foreground before any checks, so every later return without a
     * started download gives the slot back. Returns true when the file is already cached or a
     * download was requested, and false for an empty URL, a missing map or when downloading is not
     * allowed.
     */
    public final boolean download(
        final String url,
        boolean overwrite,
        boolean autoplay,
        android.app.PendingIntent autoplay_intent
    ) {
        if (AudioCacheService.this.isPending(url)) {
            return true;
        }

        // Starts with empty content text; PROGRESS broadcasts later fill in the file name.
        Notification notification = AudioCacheService.this.getNotificationBuilder()
            .setContentText("").build();
        activeDownloads++;
        AudioCacheService.this.startForeground(
            R.id.audio_download_notification,
            notification
        );

        if (cacheMap != null) {
            if (
                url != null &&
                url.length() > 0
            ) {
                // A cached entry counts as present only if its file still exists. If the file is
                // gone, the download goes ahead as if nothing were cached.
                if (
                    !overwrite &&
                    cacheMap.isCached(url)
                ) {
                    String tempPath = cacheMap.getFilePath(url);
                    File tempFile = new File(tempPath);

                    if (tempFile.exists()) {
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", url);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.TO_PATH", tempPath);
                        broadcastManager.sendBroadcast(intent);

                        // No download was started, so release the slot taken above.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return true;
                    }
                }

                if (NetworkUtils.isDownloadAllowed()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if needed. The mkdirs result is not checked.
                    File temp = new File(cacheMap.getDirectory());
                    temp.mkdirs();
                    // The entry's path is set to the map's temporary path for the URL, and TO_PATH
                    // is then read back from the map, so the downloader writes to that location.
                    String old = cacheMap.getTempPath(url);
                    cacheMap.setPath(
                        url,
                        old
                    );
                    Intent intent = new Intent(
                        this,
                        FileDownloader.class
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.FROM_URI",
                        url
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.TO_PATH",
                        cacheMap.getFilePath(url)
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.ACCEPT_HEADER",
                        "audio/*"
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.AUTOPLAY",
                        autoplay
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.AUDIO_CACHE_FILENAME",
                        this.currentFileName
                    );
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.TIMESTAMP",
                        System.currentTimeMillis()
                    );

                    if (autoplay_intent != null) {
                        intent.putExtra(
                            "com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT",
                            autoplay_intent
                        );
                    }
                    // OVERWRITE is always sent as false, whatever the caller asked for. The
                    // caller's flag only decides whether the cached-file shortcut above is
                    // skipped.
                    intent.putExtra(
                        "com.fenvanix.washingtonusa.extra.OVERWRITE",
                        false
                    );
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra(
                        "com.fenvanix.washingtonusa.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable
                    );
                    AudioCacheService.this.startService(intent);
                    // Marked pending only after the request is sent. isPending then blocks a
                    // second request for the same URL, and the finishing broadcasts release its
                    // slot.
                    AudioCacheService.this.addPendingDownload(url);
                    return true;
                }
            }
        }

        // No download was started, so release the slot taken above.
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
        }

        return false;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished for another cache file. A
     * reply releases a counter slot only if the track is still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.KEY");

                if (
                    track != null &&
                    track.length() > 0
                ) {
                    String path = intent.getStringExtra("com.fenvanix.washingtonusa.extra.PATH");

                    // AUTOPLAY, AUTOPLAY_INTENT and ANNOUNCED come from the extras put on the
                    // forwarded request. When ANNOUNCED is true, the downloader receiver has
                    // already autoplayed and broadcast, so neither is done again.
                    boolean should_autoplay = intent.getBooleanExtra(
                        "com.fenvanix.washingtonusa.extra.AUTOPLAY",
                        false
                    );
                    boolean announced = intent.getBooleanExtra(
                        "com.fenvanix.washingtonusa.extra.ANNOUNCED",
                        false
                    );

                    if (should_autoplay && !announced) {
                        PendingIntent autoplay = intent.getParcelableExtra(
                            "com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT"
                        );

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Only a track still pending here holds an activeDownloads slot to release.
                    // Otherwise the download is just announced, unless that was done already.
                    if (AudioCacheService.this.isPending(track)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(track);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(track, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else if (!announced) {
                        AudioCacheService.this.broadcastDownloaded(track, path);
                    }
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and counter slot. It sends no
                // broadcast of its own.
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.KEY");

                if (
                    track != null &&
                    track.length() > 0 &&
                    AudioCacheService.this.isPending(track)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(track);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: it releases the slot with no
                // broadcast.
                String track = intent.getStringExtra("com.fenvanix.washingtonusa.extra.KEY");

                if (
                    track != null &&
                    track.length() > 0 &&
                    AudioCacheService.this.isPending(track)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(track);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Those with MERGE_AND_DELETE come from loadIfNotMissing;
     * the others come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                if (
                    filename != null &&
                    filename.length() > 0
                ) {
                    if (intent.getBooleanExtra(
                        "com.fenvanix.washingtonusa.extra.MERGE_AND_DELETE",
                        false
                    )) {
                        // Merge the loaded cache into the current one, then drop the old file.
                        if (
                            filename != null &&
                            filename.length() > 0 &&
                            !filename.equals(AudioCacheService.this.currentFileName)
                        ) {
                            // The merge step runs only when a map is registered under the loaded
                            // name. That map takes over this service's listeners and receives the
                            // current map's data, then becomes the current map under
                            // currentFileName. registerCache ignores an empty currentFileName.
                            AudioCacheMap existing = AudioCacheService.getCache(filename);

                            if (existing != null) {
                                if (existing != null) {
                                    existing.deleteListener = deleteListener;
                                    existing.statusListener = statusListener;

                                    if (
                                        existing != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null
                                    ) {
                                        existing.mergeFrom(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = existing;
                                    AudioCacheService.registerCache(
                                        AudioCacheService.this.currentFileName,
                                        AudioCacheService.this.cacheMap
                                    );
                                }

                                // The old file lives in the app's private files directory. It is
                                // deleted in the background, and the result is not used.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleter remover = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // Nothing to do once the old file is handled.
                                            }
                                        }
                                    );
                                    remover.execute(path);
                                }

                                // After the merge, the name is flagged as not found and dropped
                                // from the registry, so loadIfNotMissing will not load it again.
                                // lastChangeTime makes the merged map count as unsaved.
                                AudioCacheService.markNotFound(
                                    AudioCacheService.this,
                                    filename
                                );

                                if (
                                    filename != null &&
                                    filename.length() > 0 &&
                                    cacheMaps != null
                                ) {
                                    cacheMaps.remove(filename);
                                }

                                AudioCacheService.this.lastChangeTime =
                                    System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is adopted only if it is still the current file, merging
                        // the placeholder map created by activateFile into the loaded one. If
                        // nothing is registered under the name, activateFile makes a new map, and
                        // its loadFile call is skipped because loadingFileName still holds this
                        // name.
                        if (filename.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheService.this.activateFile(
                                filename,
                                true
                            );

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Marks the adopted map as unsaved, then clears loadingFileName so a
                            // later load of the same name can start.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the plain load under way is reported.
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is remembered so it is not tried again. For a
                // plain load it becomes a generic error broadcast, and loadingFileName is cleared.
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                if (
                    intent.getBooleanExtra(
                        "com.fenvanix.washingtonusa.extra.MERGE_AND_DELETE",
                        false
                    )
                ) {
                    AudioCacheService.markNotFound(
                        AudioCacheService.this,
                        filename
                    );
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are ignored. A plain load's error is reported only when
                // it names the load under way.
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                if (
                    !intent.getBooleanExtra(
                        "com.fenvanix.washingtonusa.extra.MERGE_AND_DELETE",
                        false
                    ) &&
                    filename != null &&
                    filename.equals(loadingFileName)
                ) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each reply for the file being saved clears savingFileName
     * and, if a pendingFileName is set, starts loading it. Cancelled and failed saves leave
     * lastSaveTime alone, so a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                // Replies for a name other than the one being saved are ignored. lastSaveTime is
                // taken from when the save started, not when the reply arrives.
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.lastSaveTime = savingStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFileName = "";

                    if (
                        pendingFileName != null &&
                        pendingFileName.length() > 0
                    ) {
                        AudioCacheService.this.loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (
                "com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.CANCELLED".equals(action)
            ) {
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                // A cancelled save is reported with the generic CANCELLED broadcast that loads
                // also use.
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";

                    if (
                        pendingFileName != null &&
                        pendingFileName.length() > 0
                    ) {
                        AudioCacheService.this.loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fenvanix.washingtonusa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.extra.FILENAME");

                // A failed save sends the generic error broadcast with an empty FILE extra.
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    if (
                        pendingFileName != null &&
                        pendingFileName.length() > 0
                    ) {
                        AudioCacheService.this.loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a confirmed save. It is sent only after lastSaveTime has been updated.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.washingtonusa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.fenvanix.washingtonusa.extra.FILENAME",
            filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate. The notification is
     * ongoing and alerts only once, so repeated PROGRESS updates change it quietly without new
     * alerts.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                .setContentTitle(this.getString(
                    R.string.status_downloading
                ))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return this.notificationBuilder;
    }
}
