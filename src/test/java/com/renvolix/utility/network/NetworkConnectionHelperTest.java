/*
 * Checks that NetworkConnectionHelper reports a status code to its callback both from network
 * callbacks and from the connectivity broadcast, and reports nothing after ShutDown. The helper
 * methods stage the active network info, invoke every callback registered with the connectivity
 * shadow, or send the broadcast and idle the main looper so that it is delivered.
 */
package com.renvolix.utility.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renvolix.HostStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionHelperTest
{
    /**
     * One network object is passed to every onAvailable and onLost call.
     */
    private final Network network = ShadowNetwork.newInstance(7);
    private ShadowConnectivityManager connectivity;

    private void connect(int type)
    {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void available()
    {
        // Only callbacks registered with the connectivity shadow are reached, so this reaches the
        // helper only while it holds a registration there.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks())
        {
            callback.onAvailable(network);
        }
    }

    private void lost()
    {
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks())
        {
            callback.onLost(network);
        }
    }

    private void broadcast()
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusesFromTheDefaultNetworkAndTheBroadcastReachTheCallerUntilShutDown()
    {
        HostStandIns.startUnity();
        // Shadow of the application's ConnectivityManager, used both to stage network info and to
        // reach registered callbacks.
        connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        List<Integer> heard = new ArrayList<>();

        NetworkConnectionHelper helper = NetworkConnectionHelper.CreateInstance(heard::add);

        connect(ConnectivityManager.TYPE_MOBILE);
        available();
        connect(ConnectivityManager.TYPE_WIFI);
        available();
        lost();
        broadcast();
        connect(ConnectivityManager.TYPE_MOBILE);
        broadcast();
        connectivity.setActiveNetworkInfo(null);
        broadcast();
        // Trace: mobile then available gives 2, Wi-Fi then available gives 1, lost gives 0 even
        // though Wi-Fi is still the active info, the broadcast with Wi-Fi gives 1, with mobile 2,
        // and with no active network 0.
        assertEquals(Arrays.asList(2, 1, 0, 1, 2, 0), heard);

        // After ShutDown, neither a callback call nor a broadcast adds a status, so the list stays
        // at six.
        helper.ShutDown();
        available();
        broadcast();
        assertEquals(6, heard.size());
    }
}
