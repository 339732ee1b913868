package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track and the order, repeat and shuffle modes that
 * playback follows.
 */
public class Playlist extends PlaylistInfo {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why playback moves on: the user asked, or the track finished. */
    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    public final String id;
    /** The asset folder of the bundled tracks; empty or null for none. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order in shuffle mode: indexes into items. */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index into items.
     */
    private int currentIndex = -1;

    /**
     * The items list is kept as passed, not copied. shuffleOrder starts as 0..size-1, so it
     * matches the sequential order until shuffle() runs, and toPlaylist relies on it already
     * having one slot per track.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /**
     * True when the track types name a track whose list is fetched when the playlist is expanded,
     * such as a podcast feed.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Only entries present in both arrays are checked; types past the end of the file list are
        // ignored.
        int count = Math.min(types.length, res.getStringArray(trackFilesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Whether playlist debugging output is switched on. */
    public static boolean logState() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, which is any index on an empty list, clears the current track
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the other is the same list of tracks, built from the same source. */
    public boolean isSameAs(Playlist other) {
        // Compares only the ids, not the tracks; two null ids count as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when the other is this very playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** True when the other holds the same tracks in the same shuffle order. */
    public boolean hasSameShuffleOrder(Playlist other) {
        // Sizes and shuffle orders are compared first, then the tracks position by position; the
        // shuffle mode itself is not compared.
        if (other == null || other.size() != size() || !other.shuffleOrder.equals(shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffle order, which playback follows in shuffle mode. */
    public void shuffle() {
        // Shuffles in place, so the current track keeps its index and only its position in the
        // play order moves.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * In shuffle mode this is the live shuffleOrder list, which callers only read; otherwise it is
     * a new 0..size-1 list on each call.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A finished track repeats under ONE_TRACK; past
     * the last track the list starts over when all tracks repeat or the user asked.
     *
     * @return false when playback has reached the end of the list
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK simply stays current. With no current track this falls
        // through, so playback starts the list.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position is 0 and the first track of the
        // order plays. Example: 3 tracks in sequence with current 2 give position 3, past the end.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // A manual skip always wraps to the first track; a finished track wraps only under
            // ALL_TRACKS. Returning false leaves currentIndex on the last track.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            List<Integer> order = playOrder();
            // With no current track indexOf gives -1 and position -2, so the last track of the
            // order is chosen, as it is from the first track.
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. A feed entry is expanded into the tracks
     * its feed lists.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /**
         * PENDING until expand runs, RUNNING during it, DONE after it; CANCELLED stays once set.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's id, which is also the asset folder of its bundled tracks. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from another thread is seen by the expand loop before its next
         * entry.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves path and name null; the Context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * The four resource arrays are parallel, entry i of each describing one track; the files
         * array sets the count.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each entry of the parallel arrays, fetching the tracks of feeds.
         * A feed that cannot be read adds nothing.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays cancelled; later calls add nothing.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // A title or description past the end of its array becomes ""; a missing type is
            // parsed from null.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null);
                if (type == AudioItem.TrackType.FEED) {
                    // A feed that fails partway keeps the tracks it added before the failure, and
                    // expansion goes on with the next entry.
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "Unable to read the feed " + files[i], e);
                    }
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            // Only a run that was not cancelled becomes DONE; tracks added before a cancel remain
            // in the list.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** Adds each enclosure of an RSS feed as a downloadable track. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // A blocking network read, so this runs off the main thread; the stream is closed even
            // when parsing throws.
            try (InputStream in = new URL(feedUrl).openStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events; comparing from the literal side handles
                    // that.
                    String tag = parser.getName();
                    // A new item start discards an unfinished one. Title and description tags
                    // outside an item, such as the channel's own, are skipped because item is null
                    // there.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, "", "", AudioItem.TrackType.URL);
                    } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
                        // An enclosure without a url attribute leaves uri null.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Items without an enclosure url are dropped.
                        if (item != null && item.uri != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            }
        }

        public Playlist build() {
            // The tracks are copied, so later expand calls do not change a built playlist.
            Playlist playlist = new Playlist(path, new ArrayList<AudioItem>(tracks));
            playlist.copyInfo(this);
            // The id doubles as the asset folder of the bundled tracks.
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A shuffle playlist gets a fresh random order on each build; a sequential one keeps
            // 0..n-1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Each name must be a public String field of AudioItem, read and written by reflection; a
         * name with no such field fails the load or save.
         */
        private static final String[] TRACK_FIELDS = {"uri", "title", "description", "artist", "album", "year", "genre"};

        /**
         * Public and volatile, so another thread can set CANCELLED and stop a running load between
         * reads.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file read was last written, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
         * read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                // Sized from the file's length when opened; an early end of stream stops the loop
                // and only the bytes read are parsed.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != PlaylistFileState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // A cancelled load returns without parsing, leaving json and lastModified as they
                // were and state CANCELLED.
                if (state == PlaylistFileState.CANCELLED) {
                    return;
                }
                json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // Set only after the file has parsed.
                lastModified = file.lastModified();
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unable to parse " + filename, e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /** The playlist the file read holds. */
        public Playlist toPlaylist(Context context) {
            // Call only after load has reached DONE; json is set only by a successful load.
            try {
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Each track needs a type holding a TrackType name; the other fields are
                    // optional and become null when absent.
                    AudioItem item = new AudioItem(null, null, null, AudioItem.TrackType.valueOf(track.getString("type")));
                    for (String key : TRACK_FIELDS) {
                        AudioItem.class.getField(key).set(item, track.optString(key, null));
                    }
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.getString("id"), items);
                // Every field declared in PlaylistInfo is restored from the key of the same name;
                // fields absent from the file become null.
                for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                    field.set(playlist, json.optString(field.getName(), null));
                }
                playlist.folder = json.optString("folder", null);
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                // The saved order is applied only when its length matches the track count,
                // otherwise the 0..n-1 order stays. Example: 3 tracks saved as [2, 0, 1] play
                // third, first, second.
                for (int i = 0; i < order.length() && order.length() == items.size(); i++) {
                    playlist.shuffleOrder.set(i, order.getInt(i));
                }
                // A saved index out of range becomes -1 through setCurrentIndex.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | ReflectiveOperationException e) {
                state = PlaylistFileState.FAILED;
                return null;
            }
        }

        /** Writes the playlist to the file. */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                JSONObject object = new JSONObject();
                for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                    // putOpt skips nulls, so unset fields are left out and load back as null.
                    object.putOpt(field.getName(), field.get(playlist));
                }
                // The modes are saved as enum names, which toPlaylist reads back with valueOf; a
                // null folder is left out.
                object.put("id", playlist.id).putOpt("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder)).put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject().put("type", item.type.name());
                    for (String key : TRACK_FIELDS) {
                        track.putOpt(key, AudioItem.class.getField(key).get(item));
                    }
                    tracks.put(track);
                }
                // UTF-8, matching the charset load decodes with.
                out.write(object.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistFileState.DONE;
            } catch (JSONException | ReflectiveOperationException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unable to write " + filename, e);
            }
        }
    }
}
