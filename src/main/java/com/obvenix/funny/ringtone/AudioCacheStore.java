package com.obvenix.funny.ringtone;

/**
 * The audio cache: an entry per uri, with its downloaded file. Setters for a uri without an entry
 * create it, except setPosition and the two-argument setPriority, which only change an entry.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    /** The folder downloaded files go to. */
    String getCacheFolder();

    /**
     * This is true once any entry-creating setter has run for the uri, even before its file has
     * been downloaded.
     */
    boolean contains(String uri);

    /** The entry is there and its file has been downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    /** Where the file is written while it downloads. */
    String getTempPath(String uri);

    /** A new file path for the uri in the cache folder. */
    String generatePath(String uri);

    void setListener(CacheListener listener);

    /**
     * Does nothing for a uri that has no entry.
     */
    void setPriority(String uri, int priority);

    /**
     * Unlike the two-argument form, this creates the entry, because the status is set first.
     */
    void setPriority(String uri, int priority, CacheItem.CacheState status);

    /** Gives the entry a state and tells the listener. */
    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /** Sets the resume position, in milliseconds. */
    void setPosition(String uri, int ms);
}
