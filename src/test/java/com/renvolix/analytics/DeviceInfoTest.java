/*
 * Checks the device queries that the game makes. The country code comes from the Activity's
 * locale, the chipset name from the SoC model or else from a property command, and available
 * memory from ActivityManager, clamped to an int. The static state changed here (locale, SoC
 * model, ChipsetUtils.command) is set per test, and the command is restored in finally.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Country code, chipset name and available memory, as the game asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    @Test
    public void countryCodeIsTheFirstLocalesThreeLetterCodeOrEmptyWithoutActivity()
    {
        // The locale qualifier is set before the Activity starts, so its configuration carries
        // Germany and the ISO3 country expected is DEU.
        RuntimeEnvironment.setQualifiers("de-rDE");
        HostStandIns.startUnity();
        assertEquals("DEU", AnalyticsBridge.GetCountryISO3CodeUpper());

        // Without an Activity there is no locale to read, and an empty string is expected.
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
    public void withoutSocModelTheChipsetNameIsTheFirstSetProperty() throws Exception
    {
        // getprop as a device without ro.hardware.chipname answers.
        File getprop = File.createTempFile("getprop", ".sh");
        // The script prints a value only for ro.chipname, and every other property comes back
        // empty, so the expected answer shows that empty results are passed over.
        Files.writeString(getprop.toPath(), "#!/bin/sh\n[ \"$1\" = ro.chipname ] && echo exynos990\n");
        // The file must be executable for the process to run it as a command.
        getprop.setExecutable(true);
        // A null SoC model forces the property fallback.
        ShadowBuild.setSystemOnChipModel(null);
        // Points ChipsetUtils at the script in place of getprop; it is restored in finally so
        // later tests run the real command.
        ReflectionHelpers.setStaticField(ChipsetUtils.class, "command", getprop.getPath());
        try
        {
            assertEquals("exynos990", ChipsetUtils.GetChipsetName());
        }
        finally
        {
            ReflectionHelpers.setStaticField(ChipsetUtils.class, "command", "getprop");
            getprop.delete();
        }
    }

    @Test
    public void availableMemoryIsWhatTheDeviceReportsOrMinusOneWithoutActivity()
    {
        Activity activity = HostStandIns.startUnity();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 734003200L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        assertEquals(734003200, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        // 3L << 30 is 3221225472, above Integer.MAX_VALUE (2147483647), so the int result is
        // expected to be clamped; availMem is changed on the object already handed to the shadow.
        memoryInfo.availMem = 3L << 30;
        assertEquals(Integer.MAX_VALUE, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        // A null Activity is expected to yield -1.
        assertEquals(-1, MemoryUsageHelper.instance().GetAndroidAvailableMemory(null));
    }
}
