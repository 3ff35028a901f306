package com.lanviza.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Connectivity state for the SDK; init() is given the system services once at start-up.
 * Before init() (e.g. from the welcome screen) it reports no connection.
 */
public final class NetworkUtils {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    private NetworkUtils() {
    }

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = connectivityManager;
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected wifi network. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
