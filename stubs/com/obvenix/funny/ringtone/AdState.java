// Part of the ad service stand-in: the states an interstitial ad can be in.
package com.obvenix.funny.ringtone;

final class AdState {
    static final int IDLE = 0;
    static final int NOT_READY = 1;
    static final int READY = 2;
    static final int SHOWING = 3;
}
