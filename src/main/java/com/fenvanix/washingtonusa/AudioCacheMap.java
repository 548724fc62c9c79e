package com.fenvanix.washingtonusa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of each track, keyed by the track's URL: its CacheState, whether its file is
 * downloaded, the file's name in the cache folder and the playback progress kept for it. A map is
 * saved to and loaded from one private file as JSON (AudioCacheSaver, AudioCacheLoader).
 */
public class AudioCacheMap {
    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when a track's earlier file is deleted because the track was given another path.
     */
    public interface DeleteListener {
        void onDeleted(String track, String path, boolean success);
    }

    DeleteListener deleteListener;
    CacheBinding.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder: Android points java.io.tmpdir at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized boolean isTracked(String track) {
        return track != null && items.containsKey(track);
    }

    public synchronized boolean isCached(String track) {
        CacheItem item = track != null ? items.get(track) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String track) {
        CacheItem item = track != null ? items.get(track) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String track) {
        CacheItem item = track != null ? items.get(track) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The status listener hears only of a state that differs from the one recorded.
     */
    public void setStatus(String track, CacheItem.CacheState state) {
        CacheBinding.StatusListener listener;

        synchronized (this) {
            CacheItem item = entry(track);

            if (item == null || item.state == state) {
                return;
            }

            item.state = state;
            listener = statusListener;
        }

        if (listener != null) {
            listener.onStatusChanged(track, state);
        }
    }

    public synchronized void setDownloaded(String track, boolean downloaded) {
        CacheItem item = entry(track);

        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setProgress(String track, int position) {
        if (entry(track) != null) {
            progress.put(track, position);
        }
    }

    /**
     * Records the track's file. A different file recorded before is deleted, and the delete
     * listener is told.
     */
    public void setPath(String track, String path) {
        File old = null;

        synchronized (this) {
            CacheItem item = entry(track);

            if (item == null || path == null) {
                return;
            }

            String name = new File(path).getName();

            if (item.fileName != null && item.fileName.length() > 0 && !item.fileName.equals(name)) {
                old = new File(getDirectory(), item.fileName);
            }

            item.fileName = name;
        }

        if (old != null && old.exists()) {
            boolean success = old.delete();
            DeleteListener listener = deleteListener;

            if (listener != null) {
                listener.onDeleted(track, old.getPath(), success);
            }
        }
    }

    /**
     * The path of the track's file, or, for a key that is no track (such as a CacheItem's
     * fileName), of the file of that name, in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        if (key == null) {
            return "";
        }

        CacheItem item = items.get(key);
        String name = item != null && item.fileName != null && item.fileName.length() > 0
            ? item.fileName
            : key;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Where a download of the track is written: its URL's hash and last path segment, so that
     * tracks of the same name on different servers keep apart.
     */
    public String getTempPath(String track) {
        String name = track.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(
            getDirectory(),
            Integer.toHexString(track.hashCode()) + "_" + (name.length() > 0 ? name : "track")
        ).getPath();
    }

    /**
     * Takes in every entry of the other map; an entry of the other map wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        Map<String, Integer> otherProgress;

        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
            otherProgress = new HashMap<>(other.progress);
        }

        synchronized (this) {
            items.putAll(otherItems);
            progress.putAll(otherProgress);
        }
    }

    private CacheItem entry(String track) {
        if (track == null || track.length() == 0) {
            return null;
        }

        CacheItem item = items.get(track);

        if (item == null) {
            item = new CacheItem();
            items.put(track, item);
        }

        return item;
    }

    /**
     * Writes the map as JSON to a file beside the target, then moves it over the target.
     */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    Integer position = progress.get(entry.getKey());
                    array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name())
                        .put("fileName", item.fileName != null ? item.fileName : "")
                        .put("downloaded", item.downloaded)
                        .put("progress", position != null ? position : 0));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);

        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }

        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Could not write " + file);
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);

        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String key = object.getString("key");
                CacheItem item = map.entry(key);
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                map.progress.put(key, object.getInt("progress"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return map;
    }
}
