package com.obvenix.funny.ringtone;

/**
 * One entry of the audio cache: where the downloaded file of a uri lies, whether it is complete,
 * and the state of its download or playback.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * One shared instance answers every uri without an entry, so its public fields must not be
     * written.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int priority;
    /** Resume position in milliseconds. */
    public int position;

    /** The answer for a uri that has no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
