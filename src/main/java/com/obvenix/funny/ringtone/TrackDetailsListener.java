package com.obvenix.funny.ringtone;

/**
 * Told on the UI thread of a track's tags, or of null when the file could not be read.
 */
public interface TrackDetailsListener {
    /**
     * details is null when the file could not be read, so a listener must check it before using
     * any tag.
     */
    void onTrackDetails(TrackDetails details);
}
