// Stand-in for the maker's separate com.rd.lib library, which no registry serves: device and network checks.
package com.rd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Device and network checks.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * @return whether the SDK level is at least 8 (Froyo); always true on supported devices
     */
    public static boolean hasFroyo() {
        return true;
    }

    /**
     * @return 0 when no network is connected, 1 for wifi, 2 for any other network
     */
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return 0;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) {
            return 0;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 2;
    }
}
