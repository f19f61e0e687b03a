/*
 * Relays network reachability to one registered status callback as the int codes defined in
 * NetworkConnectionReceiver: 0 for none, 1 for WiFi, 2 for mobile. OnNetworkStatusReceived is fed
 * from two places: a default-network callback registered with ConnectivityManager, and the
 * broadcast receiver, which reaches this class through the static Instance. Nothing is delivered
 * until CreateInstance has run. RegisterForNetwork calls ShutDown first, so registering again
 * drops the previous callbacks. The status callback is read and written under the instance lock
 * because deliveries can come from other threads.
 */
package com.renvolix.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.unity3d.player.UnityPlayer;

public class NetworkConnectionHelper {


    public interface NetworkStatusCallback {
        void OnReceivedNetworkStatus(int status);
    }

    public interface InternetCheckCallback {
        void OnInternetStatusReceived(boolean hasInternet, int status);
    }

    static final String TAG = "NetworkConnectionHelper";
    private NetworkConnectionReceiver networkChangeReceiver;
    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;


    private NetworkStatusCallback networkStatusCallback;


    /**
     * Synchronized on this instance, matching the setter, so a callback swapped by ShutDown or
     * registration is seen by the threads that deliver status.
     */
    private synchronized NetworkStatusCallback getNetworkStatusCallback() {
        return networkStatusCallback;
    }

    private synchronized void setNetworkStatusCallback(NetworkStatusCallback value) {
        networkStatusCallback = value;
    }


    /**
     * Read by NetworkConnectionReceiver; it stays null until CreateInstance runs, and broadcasts
     * are ignored until then.
     */
    public static NetworkConnectionHelper Instance = null;

    /**
     * Reuses one shared instance; each call replaces the status callback and the default-network
     * callback.
     */
    public static NetworkConnectionHelper CreateInstance(NetworkStatusCallback callback) {
        if (Instance == null) {
            Instance = new NetworkConnectionHelper();
        }

        Instance.RegisterForNetwork(callback);
        return Instance;

    }

    /**
     * Clears the status callback and unregisters the default-network callback; later broadcasts
     * are then dropped by the null check in OnNetworkStatusReceived.
     */
    public void ShutDown() {

        this.setNetworkStatusCallback(null);
        // On the first registration networkCallback is still null, so this check also avoids
        // touching connectivityManager before it has been assigned.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public void OnNetworkStatusReceived(int status) {

        if (this.getNetworkStatusCallback() != null) {
            this.getNetworkStatusCallback().OnReceivedNetworkStatus(status);
        }

    }

    private void RegisterForNetwork(NetworkStatusCallback callback) {

        ShutDown();
        this.setNetworkStatusCallback(callback);

        // Requires UnityPlayer.currentActivity to be non-null; the application context keeps the
        // registration independent of that activity object.
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        networkCallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // 2 = metered (mobile), 1 = unmetered (WiFi)
                        OnNetworkStatusReceived(connectivityManager.isActiveNetworkMetered()  ? NetworkConnectionReceiver.NetworkStatus_ReachableViaWWAN : NetworkConnectionReceiver.NetworkStatus_ReachableViaWiFi);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        // Loss of the default network always reports 0, even if another network
                        // then takes over and fires onAvailable.
                        OnNetworkStatusReceived(NetworkConnectionReceiver.NetworkStatus_NotReachable);
                    }


                };

        // Assigned after the callback is built but before it is registered, so onAvailable finds
        // the field set when it checks metering.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

    }


}
