package com.obvenix.funny.ringtone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market142429. This is a Google Play build: neither the Amazon nor another store
 * is in use.
 */
final class LinkHandler {

    /** Whether this is an Amazon Appstore build. */
    static boolean isAmazonBuild() {
        return false;
    }

    /** The ASIN named by an "asin=" parameter of the sublink, or "" when there is none. */
    static String getAsin(String sublink) {
        // Takes the first "asin=" anywhere, e.g. "ref=a&asin=ABC&x=2" gives "ABC".
        int start = sublink.indexOf("asin=");
        if (start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        // 5 is the length of "asin="; with no following '&' the value runs to the end.
        return sublink.substring(start + 5, end < 0 ? sublink.length() : end);
    }

    /** Opens the uri, or the fallback when no activity handles the uri. */
    static void openLink(Context context, String uri, String fallbackUri) {
        try {
            // NEW_TASK lets this start from a non-activity context such as the application
            // context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Not caught: if the fallback has no handler either, ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Whether another store than Amazon or Google Play is in use. */
    static boolean isOtherStoreBuild() {
        return false;
    }

    /** That other store's link for the sublink; there is none in this build. */
    static String buildOtherStoreLink(Context context, String sublink) {
        // Callers must check isOtherStoreBuild() first; this returns null here.
        return null;
    }
}
