/*
 * Opens another app from a URI or bare scheme through Unity's current activity.
 * hasAppToHandleScheme checks whether any activity resolves a VIEW intent for the URI. openApp
 * runs that check first, then starts the intent. It returns false when nothing matches or when
 * starting throws. Both methods turn the input into a URI through schemeToUri.
 */
package com.solrodex.user_attribution;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class Utils {

    public static boolean openApp(String scheme)
    {
        if (!hasAppToHandleScheme(scheme))
            return  false;

        try {
            Uri uri = schemeToUri(scheme);
            final Context context = UnityPlayer.currentActivity.getApplicationContext();

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Needed because the activity is started from the application context rather than from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        }
        catch (Exception ignored) { return false; }
    }

    public static boolean hasAppToHandleScheme(String scheme)
    {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        Uri uri = schemeToUri(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager manager = context.getPackageManager();

        // Match every resolving activity, not only those in the default category.
        List list = manager.queryIntentActivities(intent,
                PackageManager.MATCH_ALL);
        // Only the count of matches matters, so the raw list type is left unparameterized.
        return list.size() > 0;
    }

    private static Uri schemeToUri(String scheme)
    {
        if (scheme.contains("://"))
            return Uri.parse(scheme);
        return new Uri.Builder().scheme(scheme).authority("open").build();
    }
}
