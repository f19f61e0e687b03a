package com.renvolix;

import android.app.Activity;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The hosts that the project's classes run in, for the tests and the example: the Unity engine
 * (a started Activity in UnityPlayer.currentActivity), WorkManager as its tests set it up, and the
 * analytics events server over HTTPS on this machine.
 */
public final class HostStandIns
{
    private HostStandIns() {}

    /** Starts an Activity and hands it to the engine's stand-in, as Unity does. */
    public static Activity startUnity()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** WorkManager running each worker on the calling thread once the test driver lets it. */
    public static void initWorkManager()
    {
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(new SynchronousExecutor())
                .build();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), config);
    }

    /**
     * Meets the network constraint and, where the request has one, the initial delay of the unique
     * work, which then runs; returns its state afterwards.
     */
    public static WorkInfo runUniqueWork(String name, boolean delayed) throws Exception
    {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        UUID id = workManager.getWorkInfosForUniqueWork(name).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        driver.setAllConstraintsMet(id);
        if (delayed)
        {
            driver.setInitialDelayMet(id);
        }
        return workManager.getWorkInfoById(id).get();
    }

    /** The events server on localhost over HTTPS, with the device trusting its certificate. */
    public static MockWebServer startEventsServer() throws Exception
    {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        HandshakeCertificates deviceCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceCertificates.sslSocketFactory());

        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory());
        server.start(InetAddress.getByName("localhost"), 0);
        return server;
    }

    public static String eventsUrl(MockWebServer server)
    {
        return "https://localhost:" + server.getPort() + "/events";
    }
}
