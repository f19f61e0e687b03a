/*
 * Fetches the device advertising ID and limit-ad-tracking flag off the calling thread and hands
 * them to a callback. Each request is queued on a single-thread executor, so requests run one at a
 * time in submission order. The callback runs on that executor's thread, not on the caller's. On
 * success the error text is empty; on any exception the callback gets a constant id, false and an
 * error text.
 */
package com.renvolix.consent;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConsentAdvertisingIdHelper
{
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface AdvertisingIdCallback
    {
        void OnResult(String advertisingId, boolean isLimitAdTrackingEnabled, String errorMessage);
    }

    public void RequestAdvertisingIdentifierAsync(final Context context, final AdvertisingIdCallback callback)
    {

        Runnable r = new Runnable()
        {

            public void run()
            {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // Concatenating with "" turns a null id into the text "null" instead of
                    // passing null to the callback.
                    String advertisingId = "" + adInfo.getId();
                    boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    callback.OnResult(advertisingId, isLimitAdTrackingEnabled, "");
                }
                catch (Exception e)
                {
                    // Gives text such as "java.io.IOException reason"; a null canonical name or
                    // message shows up as "null".
                    String error = "" + e.getClass().getCanonicalName() + " " + e.getMessage();
                    callback.OnResult("00000000-0000-0000-0000-000000000000", false, error);
                }
            }
        };


        mExecutor.execute(r);
    }
}
