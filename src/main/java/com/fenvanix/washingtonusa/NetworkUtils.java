package com.fenvanix.washingtonusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The cache settings: whether the cache may be used, from its folder, and whether downloads may
 * start, from the device's network state. AndromoActivity hands in the application context when a
 * screen opens; before that, downloads are not allowed.
 */
final class NetworkUtils
{
    static Context appContext;

    private NetworkUtils()
    {
    }

    /** True while the audio cache's folder is there and can be written. */
    static boolean isCacheAvailable()
    {
        return new File(AudioCacheMap.EMPTY.getDirectory()).canWrite();
    }

    /** True while any network is connected. */
    static boolean isDownloadAllowed()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    private static NetworkInfo activeNetwork()
    {
        Context context = appContext;
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
