package com.obvenix.funny.ringtone;

import android.content.Context;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    /** Tracks are streamed as they load; this app has no other player type. */
    static PlayerType getPlayerType(Context context) {
        // The Context is unused; no setting changes the result.
        return PlayerType.STREAM;
    }
}
