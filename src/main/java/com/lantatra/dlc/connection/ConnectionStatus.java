/*
 * Tells DLC downloading whether wifi is connected, not merely switched on.
 */
package com.lantatra.dlc.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {

    /** True while the device is connected through wifi. */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo is null on a device with no wifi, which counts as not connected.
        return wifi != null && wifi.isConnected();
    }
}
