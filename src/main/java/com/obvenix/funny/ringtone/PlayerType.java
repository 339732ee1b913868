package com.obvenix.funny.ringtone;

/**
 * How tracks are played: streamed as they load.
 */
enum PlayerType {
    /**
     * The only value; PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}
