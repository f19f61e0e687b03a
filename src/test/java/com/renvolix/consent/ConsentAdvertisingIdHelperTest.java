/*
 * Checks that RequestAdvertisingIdentifierAsync answers through its callback with an id, the limit
 * flag and error text, both with and without Play services. Each test completes a future from the
 * callback and waits up to 30 seconds for it, since the answer arrives on another thread.
 */
package com.renvolix.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolix.HostStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdvertisingIdHelperTest
{
    @Test
    public void withoutPlayServicesTheCallbackGetsTheZeroIdOffTheCallingThread() throws Exception
    {
        CompletableFuture<Object[]> result = new CompletableFuture<>();

        // The callback also records its own thread, so the test can show that it did not run on
        // the caller's thread.
        new ConsentAdvertisingIdHelper().RequestAdvertisingIdentifierAsync(HostStandIns.startUnity(),
                (id, limited, error) -> result.complete(new Object[] {id, limited, error, Thread.currentThread()}));

        Object[] heard = result.get(30, TimeUnit.SECONDS);
        assertEquals("00000000-0000-0000-0000-000000000000", heard[0]);
        assertFalse((Boolean) heard[1]);
        // The error text is expected to begin with the exception's class name; the text itself is
        // passed as the assertion message so that a failure shows it.
        assertTrue((String) heard[2], ((String) heard[2]).startsWith("com.google.android.gms.common.GooglePlayServicesNotAvailableException"));
        assertNotSame(Thread.currentThread(), heard[3]);
    }

    /** Play services answering for a user who has limited ad tracking. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesLimitingAdTracking
    {
        /**
         * Replaces the static lookup so that, for any context, it returns a fixed id with the
         * limit flag set.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context)
        {
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play services identifier package, so
     * the shadow takes effect on AdvertisingIdClient.
     */
    @Test
    @Config(shadows = PlayServicesLimitingAdTracking.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void withPlayServicesTheCallbackGetsTheIdAndTheUsersSetting() throws Exception
    {
        CompletableFuture<Object[]> result = new CompletableFuture<>();

        new ConsentAdvertisingIdHelper().RequestAdvertisingIdentifierAsync(HostStandIns.startUnity(),
                (id, limited, error) -> result.complete(new Object[] {id, limited, error}));

        Object[] heard = result.get(30, TimeUnit.SECONDS);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", heard[0]);
        assertTrue((Boolean) heard[1]);
        // On success the error is expected to be an empty string, not null.
        assertEquals("", heard[2]);
    }
}
