package com.lanviza.capture;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands for an overlay view added to the tree for one capture: restore() takes it out again.
 * Also holds the connectivity check.
 */
public final class NetworkChecker implements Restorable {

    private View view;

    public NetworkChecker(View view) {
        this.view = view;
    }

    @Override
    public final void restore() {
        // With no parent the view is already out of the tree, and there is nothing to remove.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
