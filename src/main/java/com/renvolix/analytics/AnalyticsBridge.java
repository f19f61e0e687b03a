/*
 * Static entry points that let the Unity game schedule analytics uploads through WorkManager.
 * SetupWorkerForAppClosed enqueues a delayed FlushWhileAppClosed job that uploads event files from
 * a directory. SetupWorkerForAppRunning stores a callback, raises InFlush, then enqueues
 * FlushWhileAppRunning, which pulls its data from that callback. FlushCallback and InFlush are the
 * state shared with that worker, and StopWorkerForAppRunning clears both. Both setup methods need
 * UnityPlayer.currentActivity to be non-null.
 */
package com.renvolix.analytics;

import android.content.res.Configuration;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class AnalyticsBridge
{
    // Tag for android logs
    private static final String TAG = "AnalyticsBridge";

    // Analytics constants
    public static final String ConnectionTimeoutDataKey = "timeout";
    /**
     * Keys for the WorkManager Data given to the workers, which read values back under these same
     * names.
     */
    public static final String UserAgentKey = "useragent";
    public static final String UrlDataKey = "url";
    public static final String EventsDirectoryDataKey = "analytics_directory";
    public static final String DebugEnabledDataKey = "debug";
    public static final String MaxChunksDataKey = "max_chunks";

    /**
     * FlushWhileAppRunning calls HasData, then GetData and GetDataMd5, then OnDataSendStarted and
     * OnDataSendComplete around each POST; a true result from OnDataSendComplete makes that worker
     * return a retry.
     */
    public interface FlushWhileRunningCallback { boolean HasData(); void OnDataSendStarted(); boolean OnDataSendComplete(int statusCode, String errorMessage); byte[] GetData(); String GetDataMd5(); }

    // Tags used for worker request
    private static final String WorkRequestTagAppClosed = "SyboAnalyticsWorker_AppClosed";
    /**
     * Unique work names; with REPLACE, a new setup call cancels any pending request under the same
     * name, so at most one of each kind is queued.
     */
    private static final String WorkRequestTagAppRunning = "SyboAnalyticsWorker_AppRunning";

    // Initial delay in minutes to send to servers
    private static final int WorkInitialDelayInMinutes = 10;

    // Flush callback
    public static FlushWhileRunningCallback FlushCallback;

    /**
     * FlushWhileAppRunning ends its loop as soon as this is false.
     */
    public static boolean InFlush;

    // Setup the worker for app closed
    public static void SetupWorkerForAppClosed(String url, String userAgent, String analyticEventsParentDir, int maxChunks, float ConnTimeoutInSeconds, boolean debug)
    {
        WorkManager workManager = WorkManager.getInstance(UnityPlayer.currentActivity.getApplication());
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString(UrlDataKey, url)
                .putString(EventsDirectoryDataKey, analyticEventsParentDir)
                .putInt(MaxChunksDataKey, maxChunks)
                .putFloat(ConnectionTimeoutDataKey, ConnTimeoutInSeconds)
                .putBoolean(DebugEnabledDataKey, debug)
                .putString(UserAgentKey,userAgent)
                .build();

        // The request runs no sooner than ten minutes after enqueueing and only with a network
        // connection; retries wait 10000 ms first, growing exponentially.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FlushWhileAppClosed.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setInitialDelay(WorkInitialDelayInMinutes, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .build();

        workManager.enqueueUniqueWork(
                WorkRequestTagAppClosed,
                ExistingWorkPolicy.REPLACE,
                workRequest
        );
    }

    // Setup worker for app running
    public static void SetupWorkerForAppRunning(String url, String userAgent, FlushWhileRunningCallback cb, float ConnTimeoutInSeconds, boolean debug)
    {
        WorkManager workManager = WorkManager.getInstance(UnityPlayer.currentActivity.getApplication());
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString(UrlDataKey, url)
                .putBoolean(DebugEnabledDataKey, debug)
                .putFloat(ConnectionTimeoutDataKey, ConnTimeoutInSeconds)
                .putString(UserAgentKey, userAgent)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FlushWhileAppRunning.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .build();

        // The callback and flag are set before enqueueing so that they are in place when the
        // worker first reads them.
        FlushCallback = cb;
        InFlush = true;

        workManager.enqueueUniqueWork(
        WorkRequestTagAppRunning,
        ExistingWorkPolicy.REPLACE,
        workRequest
        );
    }

    public static void StopWorkerForAppRunning()
    {
        InFlush = false;
        FlushCallback = null;
    }

    /**
     * Returns the upper-case three-letter ISO code of the first configured locale's country, e.g.
     * country GB yields GBR; any exception is logged and yields an empty string.
     */
    public static String GetCountryISO3CodeUpper()
    {
        try {
            Configuration configuration = UnityPlayer.currentActivity.getApplicationContext().getResources().getConfiguration();
            String country = configuration.getLocales().get(0).getISO3Country().toUpperCase();

            if (country == null)
            {
                country = "";
            }

            return country;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception while trying to determine if user is SEA region." + ex.getMessage());
        }

        return "";
    }
}
