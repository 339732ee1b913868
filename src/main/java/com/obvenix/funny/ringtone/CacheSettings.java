package com.obvenix.funny.ringtone;

import android.os.Environment;

/**
 * When the audio cache may be used. The cache folder lies on external storage; the app has no
 * setting to turn caching or downloading off.
 */
public final class CacheSettings {

    public static boolean isStorageAvailable() {
        // Only read-write mounting counts; a read-only mount makes the cache unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files count as cached while the storage that holds them is there. */
    public static boolean isCachingEnabled() {
        return isStorageAvailable();
    }

    /** Queued entries are downloaded. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
