/*
 * Plays the engine's part in a single run. It schedules and releases the app-closed upload over a
 * real folder, then the app-running flush over batches taken from a system property, and then
 * calls the device, consent, network and scheme helpers, printing each result. State carries from
 * step to step: the Activity is cleared for the closed upload and restarted before the rest, and
 * the server's request count marks where each job's requests begin.
 */
package com.renvolix.example;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renvolix.HostStandIns;
import com.renvolix.analytics.AnalyticsBridge;
import com.renvolix.analytics.ChipsetUtils;
import com.renvolix.consent.ConsentAdvertisingIdHelper;
import com.renvolix.utility.MemoryUsageHelper;
import com.renvolix.utility.network.NetworkConnectionHelper;
import com.solrodex.user_attribution.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity engine's part and calls each entry point once, printing one line a job. Run it
 * with: mvn -q test -Dtest=UnityHostExample -Devents=DIR -Dchunks=10 -Dbatches='{"a":1}|{"b":2}' -Dscheme=S
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Takes and prints each request from index from up to the current count, with one header.
     * takeRequest returns the next unconsumed request and waits if none is left, so from must
     * equal the number of requests already taken.
     */
    private static void printRequests(String job, MockWebServer server, int from, String header) throws Exception
    {
        for (int i = from; i < server.getRequestCount(); i++)
        {
            RecordedRequest request = server.takeRequest();
            System.out.println(job + " server received " + request.getBody().utf8()
                    + " " + header + ": " + request.getHeaders().get(header));
        }
    }

    @Test
    public void run() throws Exception
    {
        HostStandIns.initWorkManager();
        HostStandIns.startUnity();
        MockWebServer server = HostStandIns.startEventsServer();
        // A dispatcher answers 200 to every request, so any number of files or batches can be sent
        // without queueing responses.
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) { return new MockResponse.Builder().code(200).build(); }
        });

        // The game schedules the upload, then closes.
        AnalyticsBridge.SetupWorkerForAppClosed(HostStandIns.eventsUrl(server), "UnityHostExample",
                System.getProperty("events"), Integer.getInteger("chunks", 10), 15f, false);
        // The Activity is cleared after scheduling, so the worker sees the app as closed instead
        // of retrying.
        UnityPlayer.currentActivity = null;
        String state = HostStandIns.runUniqueWork("SyboAnalyticsWorker_AppClosed", true).getState().toString();
        printRequests("app closed:", server, 0, "Content-Encoded");
        System.out.println("app closed: worker " + state);

        // The game runs again and hands out its batches.
        HostStandIns.startUnity();
        // Batches are split on '|', which is escaped because split takes a regex; without the
        // property a single batch is used.
        ArrayDeque<String> batches = new ArrayDeque<>(Arrays.asList(System.getProperty("batches", "{\"event\":1}").split("\\|")));
        // The number of requests so far, so that only the running job's requests are printed next.
        int sentBefore = server.getRequestCount();
        AnalyticsBridge.SetupWorkerForAppRunning(HostStandIns.eventsUrl(server), "UnityHostExample",
                new AnalyticsBridge.FlushWhileRunningCallback() {
                    public boolean HasData() { return !batches.isEmpty(); }
                    public void OnDataSendStarted() {}
                    public boolean OnDataSendComplete(int statusCode, String errorMessage)
                    {
                        // This runs before poll, so the batch and MD5 printed are those of the
                        // batch just sent.
                        System.out.println("app running: OnDataSendComplete " + statusCode + " for " + batches.peek() + " md5 " + GetDataMd5());
                        batches.poll();
                        // Returning false never asks for a retry, so the flush ends once the queue
                        // is empty.
                        return false;
                    }
                    public byte[] GetData() { return batches.peek().getBytes(StandardCharsets.UTF_8); }
                    public String GetDataMd5()
                    {
                        try {
                            // BigInteger(1, ...) reads the digest as positive and %032x pads it to
                            // 32 hex digits, so leading zero bytes are kept; any exception gives
                            // null.
                            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(GetData())));
                        } catch (Exception e) { return null; }
                    }
                }, 15f, false);
        state = HostStandIns.runUniqueWork("SyboAnalyticsWorker_AppRunning", false).getState().toString();
        printRequests("app running:", server, sentBefore, "Content-Type");
        System.out.println("app running: worker " + state);
        // The server is closed before the remaining calls, which do not use it.
        server.close();

        System.out.println("country " + AnalyticsBridge.GetCountryISO3CodeUpper());
        System.out.println("chipset " + ChipsetUtils.GetChipsetName());

        CountDownLatch answered = new CountDownLatch(1);
        new ConsentAdvertisingIdHelper().RequestAdvertisingIdentifierAsync(UnityPlayer.currentActivity, (id, limited, error) -> {
            System.out.println("advertising id " + id + ", flag " + limited + ", error " + error);
            answered.countDown();
        });
        // Waits at most 30 seconds; if no answer arrives, the run goes on.
        answered.await(30, TimeUnit.SECONDS);

        System.out.println("available memory " + MemoryUsageHelper.instance().GetAndroidAvailableMemory(UnityPlayer.currentActivity));

        NetworkConnectionHelper network = NetworkConnectionHelper.CreateInstance(status -> System.out.println("network status " + status));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast is queued on the main looper, and idle() delivers it, so the
        // status line prints before ShutDown.
        shadowOf(Looper.getMainLooper()).idle();
        network.ShutDown();

        String scheme = System.getProperty("scheme", "https://example.com");
        // Both calls get the same scheme, with the default used when -Dscheme is not given.
        System.out.println("hasAppToHandleScheme " + Utils.hasAppToHandleScheme(scheme) + ", openApp " + Utils.openApp(scheme));
    }
}
