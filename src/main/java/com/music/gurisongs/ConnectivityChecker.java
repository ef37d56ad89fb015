package com.music.gurisongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network can be used; the app hands it its context first. */
final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Downloads need a connection. */
    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
