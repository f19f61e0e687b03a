/*
 * WorkManager worker that uploads analytics data handed over by the running game through
 * AnalyticsBridge.FlushCallback. doWork loops while AnalyticsBridge.InFlush is set, asks the
 * callback for data and its MD5, posts the data as JSON, and lets OnDataSendComplete decide
 * whether the run ends with a retry. When the callback has no data the worker clears the bridge
 * state and succeeds; when InFlush is cleared elsewhere, the loop ends at its next check.
 */
package com.renvolix.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FlushWhileAppRunning extends Worker
{
    // Tag for android logs
    private static final String TAG = "FlushWhileAppRunning";

    private static final float ConnectionTimeoutInSeconds = 15.0f;

    public FlushWhileAppRunning(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public Result doWork()
    {
        // Retrieve working data
        Data inputData = getInputData();
        if(inputData == null)
        {
            Log.w(TAG,"Null InputData. Trigger retry");
            return Result.retry();
        }

        // Read connection timeout and check for debug enabled
        float connectionTimeout = inputData.getFloat(AnalyticsBridge.ConnectionTimeoutDataKey, ConnectionTimeoutInSeconds);
        boolean debug = inputData.getBoolean(AnalyticsBridge.DebugEnabledDataKey, false);

        // Keep sending data while the flush is active and the callback has data
        while(true)
        {
            if(!AnalyticsBridge.InFlush)
            {
                LogDebug(debug,"Stopping work because not in flush");
                return Result.success();
            }

            // Relies on a callback being set while InFlush is true, which SetupWorkerForAppRunning
            // arranges.
            if(AnalyticsBridge.FlushCallback.HasData())
            {
                byte[] data = AnalyticsBridge.FlushCallback.GetData();
                String md5 = AnalyticsBridge.FlushCallback.GetDataMd5();

                // A null buffer or hash skips the send and loops back to ask the callback again.
                if(data == null || md5 == null)
                {
                    LogDebug(debug,"data or md5 is null. Not sending to server");
                    continue;
                }

                // The callback's completion result decides whether the work is retried
                if (SendDataToServer(data, md5, connectionTimeout,debug))
                {
                    // WorkManager runs this worker again after the backoff set in AnalyticsBridge;
                    // a false result keeps the loop going with the next data.
                    return Result.retry();
                }
            }
            else
            {
                LogDebug(debug,"Stopping work analytics has no data");
                // Clears InFlush and the callback so the bridge goes back to idle.
                AnalyticsBridge.StopWorkerForAppRunning();
                return Result.success();
            }
        }
    }

    boolean SendDataToServer(byte[] data, String md5, float connectionTimeout, boolean debug)
    {
        Uri sybEventsEndpoint = Uri.parse(this.getInputData().getString(AnalyticsBridge.UrlDataKey));
        LogDebug(debug, "Sending data: " + data.length + " with hash " + md5 + " to URL " + sybEventsEndpoint.toString());

        // If the request throws before a response, the callback receives status 0 with the
        // exception message.
        int statusCode = 0;
        String statusDescription = "";

        if(AnalyticsBridge.InFlush)
        {
            AnalyticsBridge.FlushCallback.OnDataSendStarted();
        }

        try
        {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(sybEventsEndpoint.toString()).openConnection();
            FlushHttpsConnSetup.DefaultPOST(conn, connectionTimeout, this.getInputData(),data.length)
                    .setRequestProperty("Content-Type", "application/json");

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            statusCode = conn.getResponseCode();

            LogDebug(debug, "Send data complete with statusCode " + statusCode);
        }
        catch (Exception ex)
        {
            statusDescription = ex.getMessage();
            Log.e(TAG, "Exception while trying to send to server" + ex.getMessage());
        }

        // If the flush was stopped meanwhile, the callback is not told and false is returned, so
        // doWork ends at its next InFlush check.
        if(AnalyticsBridge.InFlush)
        {
            return AnalyticsBridge.FlushCallback.OnDataSendComplete(statusCode, statusDescription);
        }

        return false;
    }

    void LogDebug(boolean debug, String message)
    {
        if(debug)
        {
            Log.d(TAG, message);
        }
    }
}
