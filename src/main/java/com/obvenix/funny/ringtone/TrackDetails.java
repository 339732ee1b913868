package com.obvenix.funny.ringtone;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track's file; a tag the file lacks is an empty string.
 */
public class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * Every field is non-null when the object comes from read(); the constructor itself passes
     * null through.
     */
    public final String year;

    public TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the source the retriever is set to, "" for each one it lacks. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        // The four lookups all go to the source the retriever already has set; this method neither
        // sets nor releases it.
        return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the source lacks comes back as null and is stored as "".
        return value == null ? "" : value;
    }
}
