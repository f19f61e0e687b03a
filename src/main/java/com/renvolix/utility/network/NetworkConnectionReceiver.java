/*
 * Broadcast receiver that maps the active network's type to the reachability codes and forwards
 * the result to the shared NetworkConnectionHelper, if one exists.
 */
package com.renvolix.utility.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    public static final int NetworkStatus_NotReachable = 0;
    public static final int NetworkStatus_ReachableViaWiFi = 1;
    public static final int NetworkStatus_ReachableViaWWAN = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of 0 covers both no active network and types other than WiFi or mobile, so
        // an ethernet network, for example, reports NotReachable.
        int status = NetworkStatus_NotReachable;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                status = NetworkStatus_ReachableViaWiFi;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = NetworkStatus_ReachableViaWWAN;
            }

        }

        // Broadcasts that arrive before CreateInstance has created the shared helper are dropped.
        if (NetworkConnectionHelper.Instance != null) {
            NetworkConnectionHelper.Instance.OnNetworkStatusReceived(status);
        }
    }

}
