package com.renvolix.analytics;

import static org.junit.Assert.assertEquals;

import com.renvolix.HostStandIns;
import com.renvolix.utility.MemoryUsageHelper;
import com.unity3d.player.UnityPlayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

/** J3 country code, J4 chipset name and J6 available memory, as the game asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    @Test
    public void countryCodeIsTheFirstLocalesThreeLetterCodeOrEmptyWithoutActivity()
    {
        RuntimeEnvironment.setQualifiers("de-rDE");
        HostStandIns.startUnity();
        assertEquals("DEU", AnalyticsBridge.GetCountryISO3CodeUpper());

        UnityPlayer.currentActivity = null;
        assertEquals("", AnalyticsBridge.GetCountryISO3CodeUpper());
    }

    @Test
    public void chipsetNameIsTheSocModel() throws Exception
    {
        ShadowBuild.setSystemOnChipModel("SM8650");
        assertEquals("SM8650", ChipsetUtils.GetChipsetName());
    }

    @Test
    public void availableMemoryIsWhatTheDeviceReportsOrMinusOneWithoutActivity()
    {
        Activity activity = HostStandIns.startUnity();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 734003200L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        assertEquals(734003200, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        assertEquals(-1, MemoryUsageHelper.instance().GetAndroidAvailableMemory(null));
    }
}
