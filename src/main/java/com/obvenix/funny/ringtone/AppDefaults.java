package com.obvenix.funny.ringtone;

import android.content.Context;

/**
 * The app's name, used when there is no track to name in a shared text.
 */
final class AppDefaults {

    /** The string resource of the app's name. */
    static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
