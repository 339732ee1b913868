/*
 * Exercises the playlist code without any screen. Resource arrays are expanded into a playlist,
 * which is saved and loaded as a file. The tests also cover advance and previous under the repeat
 * and shuffle modes, a feed entry served by a local HTTP server, and TimeFormatter. The manager
 * service gets its intents straight through onHandleIntent. Results are read from the last
 * broadcast and from the manager's static current playlist, which the test sets and clears between
 * steps so each check sees only that step's outcome.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Manager actions and broadcasts are this prefix plus a suffix such as "action.EXPAND". Extra
     * keys instead use EXTRA, which lacks the Audio206380 part.
     */
    private static final String MANAGER = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.";
    private static final String EXTRA = "com.obvenix.funny.ringtone.PlaylistManager.extra.";
    /**
     * Asset folder given to the skeleton playlist; the loaded playlist must report the same
     * folder.
     */
    private static final String FOLDER = "Audio206380/playlist_682429_672437_206380";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The expander takes parallel arrays indexed together: names, titles, descriptions (all null
     * here) and type names. This gives one asset, one URL and one live-stream item, so every test
     * starts from three tracks of different types.
     */
    private Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        return expander.expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[3],
                new String[] {"asset", "url", "stream"}).build();
    }

    /**
     * The service is built and created, then onHandleIntent runs on the test thread, so its
     * broadcasts exist before the next assertion.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(Audio206380_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Only the newest broadcast is checked; if none was sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void managerExpandsTheArraysThenSavesAndLoadsThePlaylist() {
        // The skeleton carries only the folder. EXPAND fills its items from the four resource
        // arrays, and SAVE_AFTER_EXPANDING makes the same intent also write the named file.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = FOLDER;
        Audio206380_PlaylistManager.setCurrentPlaylist(skeleton.build());
        handle(new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio206380_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio206380_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio206380_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio206380_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio206380_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio206380_PlaylistManager.readStatus(app));

        // Clearing the current playlist ensures the checks after LOAD see what was read from the
        // file, not the expanded playlist left in memory.
        Audio206380_PlaylistManager.setCurrentPlaylist(null);
        handle(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio206380_playlist.json"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio206380_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, loaded.folder);
        assertEquals(2, loaded.size());
        assertEquals("Giggle", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).isAsset());

        // A missing file gives PLAYLIST_NOT_LOADED, with its status carried as the string
        // "NOT_FOUND".
        handle(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistFailsToLoad() throws IOException {
        // The file exists but holds no JSON, so load must fail on parsing rather than on opening,
        // and the PlaylistFile must record the failure.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"))) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.load(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(file.hasFailed());
        }
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist list = threeTracks();
        list.setCurrentIndex(2);
        // At the last index under the starting repeat mode, a finished track does not advance,
        // while a manual advance wraps from 2 to 0.
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // With ONE_TRACK, a finished track stays at 0 and advance still returns true; a manual
        // advance moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With ALL_TRACKS, a finished last track wraps from 2 to 0, and previous from 0 wraps back
        // to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceInTheShuffleOrder() throws IOException {
        Playlist list = threeTracks();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        boolean[] played = new boolean[3];
        // Each successful advance lands on an unvisited index, and the three visits cover every
        // index. So advance returns false only after the whole shuffle order has been played.
        while (list.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
            assertFalse(played[list.getCurrentIndex()]);
            played[list.getCurrentIndex()] = true;
        }
        assertTrue(played[0] && played[1] && played[2]);

        // After a save and load round trip the shuffle order and item types survive. getItem(3) on
        // three items returns null rather than throwing.
        new Playlist.PlaylistFile(list).save(app, "shuffled.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "shuffled.json");
        Playlist copy = file.toPlaylist(app);
        assertTrue(copy.hasSameShuffleOrder(list));
        assertTrue(copy.getItem(2).type.isLiveStream());
        assertNull(copy.getItem(3));
    }

    @Test
    public void aFeedIsExpandedIntoItsEnclosures() throws IOException {
        // Port 0 lets the system pick a free port. The feed has two items, and only the first has
        // an enclosure.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            // The feed entry is replaced by its items with enclosures, and the item without audio
            // is dropped. One feed item plus the local asset gives size 2, with title and
            // description taken from the feed.
            Playlist list = new Playlist.PlaylistExpander("feed", "Feed").expand(new String[] {feed, "local.ogg"},
                    new String[] {"", "Local"}, new String[] {"", ""}, new String[] {"feed", "asset"}).build();
            assertEquals(2, list.size());
            assertEquals("One", list.getItem(0).title);
            assertEquals("First", list.getItem(0).description);
            assertTrue(list.getItem(0).isCacheable());
            assertEquals("Local", list.getItem(1).title);
        } finally {
            // Stopped with no delay, and inside finally, so a failed assertion still frees the
            // port.
            server.stop(0);
        }
        assertFalse(Playlist.isExpandable(app, R.array.Audio206380_track_types, R.array.Audio206380_track_files));
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        // -1 ms shows as 0:00. 65,999 ms is cut down to 65 s, which shows as 1:05 without
        // rounding. 3,661,000 ms is 1 h 1 min 1 s, shown with an hours field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:01:01", TimeFormatter.format(3_661_000));
    }
}
