package com.renvolix.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class MemoryUsageHelper
{
    private static MemoryUsageHelper _instance;


    public static MemoryUsageHelper instance()
    {
        if (_instance == null)
        {
            _instance = new MemoryUsageHelper();
        }

        return _instance;
    }

    /**
     * Returns availMem in bytes, capped at Integer.MAX_VALUE to fit int, or -1 when context is
     * null. A non-null context must be an Activity or the cast throws.
     */
    public int GetAndroidAvailableMemory(Object context)
    {
        int availableMemory = -1;
        Activity ctx = ((Activity) context);

        if (ctx != null) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            availableMemory = (int)Math.min(memoryInfo.availMem, Integer.MAX_VALUE);
        }

        return availableMemory;
    }

}
