// Stand-in for the support library's MultiDex (not served by any registry here).
// Android 5.0 and later load secondary dex files natively, so installing needs no work.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    /**
     * Does nothing on every API level, unlike the library, which loads secondary dex files below
     * Android 5.0.
     */
    public static void install(Context context) {
    }
}
