package com.fenvanix.washingtonusa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or a file among the app's assets. It
 * travels in intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
    /** The kind of track, as a station's _track_types array names it. */
    public enum TrackType
    {
        LIVE_STREAM, REMOTE_FILE, ASSET;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** "stream" is a live stream, "asset" a file among the assets, anything else a remote file. */
        public static TrackType parse(String value)
        {
            if ("stream".equalsIgnoreCase(value))
                return LIVE_STREAM;
            if ("asset".equalsIgnoreCase(value))
                return ASSET;
            return REMOTE_FILE;
        }
    }

    /** A URL, or for an asset its file name inside the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: same uri, title, description and type. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && type == other.type;
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** A track fetched over http(s), which the cache can download unless it is a live stream. */
    public boolean isDownloadable()
    {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The uri means something outside the app, so a share text may carry it. */
    public boolean hasShareableUri()
    {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
