package com.obvenix.funny.ringtone;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a file, a downloadable URL or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named by the values of a screen's track types array.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track types array names, e.g. "asset"; an unknown name is an asset. */
        static TrackType parse(String name) {
            // The match ignores case, so "Stream" gives STREAM. A null name or an unknown name
            // such as "video" falls through to ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * It has an empty uri and the ASSET type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track, or both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only the type and uri are compared, and titles may differ. TextUtils.equals treats two
        // null uris as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** The track is bundled in the app's assets, under its playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The track is a file on a server, which can be downloaded. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** The uri is a web address that can be shared. */
    public boolean isLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel. The type is written last, by name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null only until it is read, because it was written after the
            // other strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
