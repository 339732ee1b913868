// Stand-in for the ad service: this build shows no ads.
package com.obvenix.funny.ringtone;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    /** Would load a content ad into the layout; it stays empty. */
    static void loadAds(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would refresh the loaded ads. */
    static void refresh() {
    }

    /** Would prepare the next interstitial ad after one has finished. */
    static void prepareNextInterstitial() {
    }
}
