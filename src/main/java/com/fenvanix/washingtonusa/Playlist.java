package com.fenvanix.washingtonusa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * What a playlist and the expander that builds it both carry: its identity, where its assets lie,
 * how it plays, and the four arrays it came from.
 */
abstract class PlaylistProperties
{
    /** The owner activity's class name. */
    public String id;
    public String name;
    /** Folder of the playlist's asset files, e.g. "Radio111155/radio_playlist_...". */
    public String folder;
    public Playlist.PlaylistSource source;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public int currentIndex = -1;
    public String[] files, titles, descriptions, trackTypes;

    /** Copies every property to another holder. */
    final void copyTo(PlaylistProperties target)
    {
        target.id = id;
        target.name = name;
        target.folder = folder;
        target.source = source;
        target.shuffleMode = shuffleMode;
        target.repeatMode = repeatMode;
        target.currentIndex = currentIndex;
        target.files = files;
        target.titles = titles;
        target.descriptions = descriptions;
        target.trackTypes = trackTypes;
    }
}

/**
 * A station's list of tracks with its current index, and the rules of moving through it under
 * shuffle and repeat. PlaylistExpander builds one; PlaylistLoader reads and writes it as JSON in
 * app storage.
 */
public class Playlist extends PlaylistProperties
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user skips. AUTOMATIC: a track came to its end. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order under SHUFFLE, made when first needed. */
    private int[] shuffleOrder;
    private static final Random random = new Random();

    /**
     * A station goes through its playlist manager (saved file, expansion) when any of its tracks
     * lies outside the app; a list of assets alone is built on the spot.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++)
        {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /** Callers make this call before comparing playlists; the class has no state to prepare. */
    public static void ensureInitialized()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** An index outside the list leaves the current index as it is. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Both are the same station's playlist, whatever their contents. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track
     * ONE_TRACK plays it again. Past the last track ALL_TRACKS and ONE_TRACK start over (a new
     * order under SHUFFLE); OFF returns -1 and keeps the current index.
     */
    public int advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return -1;
        int current = getCurrentIndex();
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return current;
        int[] order = playOrder();
        int position = current == -1 ? -1 : positionOf(order, current);
        if (position + 1 >= order.length)
        {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            shuffleOrder = null;
            order = playOrder();
            position = -1;
        }
        currentIndex = order[position + 1];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first one, repeat goes round to the last; OFF returns -1 and keeps the current index.
     */
    public int previous()
    {
        if (items.isEmpty())
            return -1;
        int[] order = playOrder();
        int current = getCurrentIndex();
        int position = current == -1 ? 0 : positionOf(order, current);
        if (position == 0)
        {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            position = order.length;
        }
        currentIndex = order[position - 1];
        return currentIndex;
    }

    /** Track indexes in play order: in list order, or under SHUFFLE a random order kept until used up. */
    private int[] playOrder()
    {
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            int[] order = new int[n];
            for (int i = 0; i < n; i++)
                order[i] = i;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != n)
        {
            List<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < n; i++)
                indexes.add(i);
            Collections.shuffle(indexes, random);
            shuffleOrder = new int[n];
            for (int i = 0; i < n; i++)
                shuffleOrder[i] = indexes.get(i);
        }
        return shuffleOrder;
    }

    private static int positionOf(int[] order, int index)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Builds a playlist: activities from their resource arrays, managers from the arrays a
     * current playlist expands into. Cancelling it from another thread makes build give null.
     */
    public static class PlaylistExpander extends PlaylistProperties
    {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file. A title, description or type missing from its shorter
         * array is left empty (the type then is a remote file).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (state == State.PENDING)
                state = State.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++)
            {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i))));
            }
            return this;
        }

        private static String at(String[] values, int i)
        {
            return values != null && i < values.length ? values[i] : "";
        }

        public Playlist build()
        {
            if (state == State.CANCELLED)
                return null;
            Playlist playlist = new Playlist();
            copyTo(playlist);
            playlist.items.addAll(items);
            state = State.FINISHED;
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in app storage. Another thread may set
     * state to CANCELLED while it works; a file that is there but is no playlist ends FAILED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by load was last written (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException
        {
            finish(LoaderState.RUNNING);
            if (state == LoaderState.CANCELLED)
                return;
            File file = context.getFileStreamPath(filename);
            FileInputStream in;
            try
            {
                in = context.openFileInput(filename);
            }
            catch (IOException e)
            {
                finish(LoaderState.FAILED);
                throw e;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
                    bytes.write(buffer, 0, n);
            }
            finally
            {
                in.close();
            }
            timestamp = file.lastModified();
            if (state == LoaderState.CANCELLED)
                return;
            try
            {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                playlist = null;
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            byte[] data;
            try
            {
                data = toJson(playlist).toString().getBytes("UTF-8");
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // Opened only once the playlist is written out, so a failure keeps the last saved file.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(data);
                finish(LoaderState.FINISHED);
            }
            finally
            {
                out.close();
            }
        }

        /** A cancel that came in while working stays. */
        private void finish(LoaderState end)
        {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        /** The playlist that load read, null until then. */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.putOpt("id", playlist.id);
            json.putOpt("name", playlist.name);
            json.putOpt("folder", playlist.folder);
            json.putOpt("source", name(playlist.source));
            json.putOpt("shuffleMode", name(playlist.shuffleMode));
            json.putOpt("repeatMode", name(playlist.repeatMode));
            json.put("currentIndex", playlist.currentIndex);
            json.putOpt("files", array(playlist.files));
            json.putOpt("titles", array(playlist.titles));
            json.putOpt("descriptions", array(playlist.descriptions));
            json.putOpt("trackTypes", array(playlist.trackTypes));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject o = new JSONObject();
                o.putOpt("uri", item.uri);
                o.putOpt("title", item.title);
                o.putOpt("description", item.description);
                o.putOpt("type", item.type != null ? item.type.name() : null);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            if (!json.isNull("source"))
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
            if (!json.isNull("shuffleMode"))
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            if (!json.isNull("repeatMode"))
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (!json.isNull("currentIndex"))
                playlist.currentIndex = json.getInt("currentIndex");
            playlist.files = strings(json, "files");
            playlist.titles = strings(json, "titles");
            playlist.descriptions = strings(json, "descriptions");
            playlist.trackTypes = strings(json, "trackTypes");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject o = items.getJSONObject(i);
                playlist.items.add(new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null),
                        o.isNull("type") ? null : AudioItem.TrackType.valueOf(o.getString("type"))));
            }
            return playlist;
        }

        private static String name(Enum<?> value)
        {
            return value != null ? value.name() : null;
        }

        private static JSONArray array(String[] values)
        {
            if (values == null)
                return null;
            JSONArray array = new JSONArray();
            for (String s : values)
                array.put(s);
            return array;
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String[] strings(JSONObject json, String key) throws JSONException
        {
            if (json.isNull(key))
                return null;
            JSONArray array = json.getJSONArray(key);
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.isNull(i) ? null : array.getString(i);
            return strings;
        }
    }
}
