package com.obvenix.funny.ringtone;

/**
 * Told each time an entry of the audio cache is given a state.
 */
public interface CacheListener {
    /**
     * status is the state just given to the entry of uri.
     */
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
