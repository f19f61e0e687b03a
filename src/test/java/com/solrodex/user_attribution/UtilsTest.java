/*
 * Checks that hasAppToHandleScheme and openApp find and launch an Activity by URL scheme through
 * the package manager, and that neither launches anything when no Activity handles the scheme.
 */
package com.solrodex.user_attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvolix.HostStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    @Test
    public void aBareSchemeThatAnInstalledAppHandlesOpensItAsSchemeOpen()
    {
        Activity activity = HostStandIns.startUnity();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // An Activity of another package with a VIEW filter for the scheme otherapp is registered,
        // so that queries for that scheme resolve to it.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        packages.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("otherapp");
        packages.addIntentFilterForActivity(other, filter);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        assertTrue(Utils.hasAppToHandleScheme("otherapp"));
        assertTrue(Utils.openApp("otherapp"));

        Intent started = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A bare scheme is expected to be opened as "<scheme>://open".
        assertEquals("otherapp://open", started.getDataString());
        // The mask allows other flags to be set, while the new-task bit must be.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aSchemeThatNothingHandlesOpensNothing()
    {
        HostStandIns.startUnity();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        // A full URI whose scheme nothing handles: both calls are expected to report false, and no
        // Activity is started.
        assertFalse(Utils.hasAppToHandleScheme("nobody://here"));
        assertFalse(Utils.openApp("nobody://here"));
        assertNull(application.getNextStartedActivity());
    }
}
