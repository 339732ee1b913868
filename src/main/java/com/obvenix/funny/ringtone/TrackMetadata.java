package com.obvenix.funny.ringtone;

/**
 * A live stream's status as its server reports it: online flag, listener counts, bitrate and the
 * title now playing.
 */
public class TrackMetadata {
    /**
     * This is the shared "no metadata" instance. empty() always returns this same object, so
     * callers may compare with ==.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * The parameter order differs from the field order: the current listener count comes first,
     * status second and unique listeners fifth.
     */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is kept as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    /** The one instance that stands for "no metadata"; callers compare with it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title now playing on the stream, "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
