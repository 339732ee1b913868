/*
 * Keeps cache entries in a hash map keyed by uri. The status, path and downloaded setters create
 * an entry when none exists, while setPriority and setPosition change existing entries only;
 * getters fall back to CacheItem.empty() for unknown uris. writeTo, readFrom and the Parcel
 * methods share one layout: a count, then for each entry its uri, path, downloaded flag, state
 * name, priority and position.
 */
package com.obvenix.funny.ringtone;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache kept in memory. It travels by Parcel between AudioCacheService and its saver and
 * loader, and is kept in a file by writeTo and readFrom. The listener does not travel with it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null until setListener is called; setStatus is the only method that notifies it, and it
     * skips the call while the listener is null.
     */
    private CacheListener listener;

    /** The entry of the uri, created when there is none. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is returned but not stored, unlike entry(), so reads never add entries, and
        // isCached, getStatus and getFilePath need no null check.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage, which it may write without a permission. */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obvenix.funny.ringtone/cache/audio").getPath();
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /** FileDownloader writes to this path and renames it to the file path when done. */
    @Override
    public String getTempPath(String uri) {
        String path = getFilePath(uri);
        // Example: a file path of /x/a.mp3 gives /x/a.mp3.part, while a path of length zero gives
        // an empty string rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The same uri always gets the same name, with the extension its url has. */
    @Override
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes builds a name-based UUID from the uri's UTF-8 bytes, so the name
        // depends only on the uri; with no extension in the url the bare UUID is used.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheFolder(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String uri, int priority) {
        // No entry is created here, so a priority set for an unknown uri is dropped.
        if (items.containsKey(uri)) {
            items.get(uri).priority = priority;
        }
    }

    @Override
    public void setPriority(String uri, int priority, CacheItem.CacheState status) {
        // Status goes first because setStatus creates the entry; setPriority then finds it instead
        // of dropping the value.
        setStatus(uri, status);
        setPriority(uri, priority);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public void setPosition(String uri, int ms) {
        // Like setPriority, only an existing entry gets the position.
        if (items.containsKey(uri)) {
            items.get(uri).position = ms;
        }
    }

    void writeTo(DataOutputStream out) throws IOException {
        // The state is stored by its enum name, so renaming a constant makes readFrom throw
        // IllegalArgumentException on older files, while reordering constants does not.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.priority);
            out.writeInt(item.position);
        }
    }

    /** Reads what writeTo wrote; an unknown state name throws IllegalArgumentException. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries; each uri goes through entry(), so a uri
        // repeated in the stream keeps only the fields read last.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.priority = in.readInt();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            // The flag is written as 1 or 0, and createFromParcel reads any non-zero value as
            // true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.priority);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; a mismatch would shift every
     * later field.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.priority = in.readInt();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
