package com.fenvanix.washingtonusa;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it.
 */
public interface CacheBinding {
    boolean downloadFile(String url);

    boolean deleteCachedFile(String url);

    String getCachePath(String url);

    boolean isCached(String url);

    boolean isTracked(String url);

    CacheItem getCacheItem(String track);

    void cancelDownload(String track);

    void setStatus(String track, CacheItem.CacheState status);

    void setProgress2(String track, int progress);

    void setDownloaded(String track, boolean downloaded);

    /**
     * Told of every change of a track's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
