package com.fenvanix.washingtonusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The cache settings: whether the cache may be used and whether downloads may start, from the
 * device's network state. AndromoActivity hands in the application context when a screen opens;
 * before that, both answers are false.
 */
final class NetworkUtils
{
    static Context appContext;

    private NetworkUtils()
    {
    }

    /** True while the active network is a connected Wi-Fi network. */
    static boolean isWifiConnected()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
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
