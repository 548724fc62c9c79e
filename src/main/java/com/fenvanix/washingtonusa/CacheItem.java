package com.fenvanix.washingtonusa;

/**
 * What the audio cache knows of one track: its state, the file that holds it in the cache folder,
 * and whether that file is a finished download.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean downloaded;

    /** An untracked track: NONE, no file, not downloaded. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
