/*
 * Exercises the background tasks that gather track details. AssetTrackInfoTask and
 * FileTrackInfoTask read tags through MediaMetadataRetriever from an asset descriptor or a file
 * path. MetadataFetchTask reads a stream's status page over HTTP. Every listener callback is
 * appended to the shared heard list in the order it arrives, so the tests assert on positions in
 * that list. Background work runs inline on the calling thread, and the results arrive only when
 * the main looper is idled. Servers started by serve are stopped after each test.
 */
package com.obvenix.funny.ringtone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String FOLDER = "Audio206380/playlist_682429_672437_206380/";

    /**
     * Holds TrackDetails, TrackMetadata, null, or an error string of the form code:html, in
     * arrival order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final TrackDetailsListener detailsListener = heard::add;
    private final MetadataFetchTask.LookupListener lookupListener = new MetadataFetchTask.LookupListener() {
        @Override
        public void onLookupResult(TrackMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onLookupError(String html, int code) {
            // For example, a 404 lookup records -3 followed by the page body.
            heard.add(code + ":" + html);
        }
    };
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void runBackgroundWorkAtOnce() {
        // doInBackground runs on the calling thread; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private AssetFileDescriptor openAsset(String name) throws IOException {
        // For example, laughing.ogg resolves to
        // Audio206380/playlist_682429_672437_206380/laughing.ogg.
        return RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + name);
    }

    @Test
    public void assetTaskReportsTheTagsOfTheBundledTrack() throws IOException {
        AssetFileDescriptor file = openAsset("laughing.ogg");
        // The source uses the same descriptor, offset and length the task is given, so the shadow
        // retriever returns these tags to it.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The tags laughing.ogg carries (TITLE, ARTIST, ALBUM, DATE, which Android reads as the year).
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Big Laugh");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Funny Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Big Laugh Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        new AssetTrackInfoTask(detailsListener).execute(file);
        shadowOf(getMainLooper()).idle();

        TrackDetails details = (TrackDetails) heard.get(0);
        assertEquals("Big Laugh", details.title);
        assertEquals("Funny Ringtones", details.artist);
        assertEquals("Big Laugh Sounds", details.album);
        assertEquals("2026", details.year);
    }

    @Test
    public void untaggedTrackGivesEmptyFieldsAndUnreadableFileGivesNull() throws IOException {
        // No metadata is registered for giggle.ogg, so the retriever finds nothing and every field
        // comes back as an empty string.
        new AssetTrackInfoTask(detailsListener).execute(openAsset("giggle.ogg"));
        // Reading this path now throws, and the file task turns that into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.ogg"),
                new IllegalArgumentException("no such file"));
        new FileTrackInfoTask(detailsListener).execute("/sdcard/missing.ogg");
        shadowOf(getMainLooper()).idle();

        TrackDetails details = (TrackDetails) heard.get(0);
        assertEquals("", details.title);
        assertEquals("", details.artist);
        assertEquals("", details.album);
        assertEquals("", details.year);
        // Exactly two callbacks arrive: the details for giggle.ogg first, then null for the
        // missing file.
        assertEquals(2, heard.size());
        assertNull(heard.get(1));
    }

    private String serve(int status, String page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned URL ends in /stream, while only /7.html answers, so the lookup derives the
        // status page from the host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamLookupReadsTheStatusPage() throws IOException {
        // The body reads current 12, status 1, peak 40, max 100, unique 9, bitrate 128. Everything
        // after the sixth comma is the title, so its own comma is kept.
        String stream = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Laughing Out Loud, Live</body></html>");

        new MetadataFetchTask(lookupListener).execute(stream);
        shadowOf(getMainLooper()).idle();

        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Laughing Out Loud, Live", metadata.getStreamTitle());
    }

    @Test
    public void failedLookupsGiveTheirCodeThenAnEmptyResult() throws IOException {
        String badPage = "<html><body>Server is busy</body></html>";
        String missing = "<html><body>Not here</body></html>";
        // A 200 page whose body is not in the field format yields code -1 and then an empty
        // result.
        new MetadataFetchTask(lookupListener).execute(serve(200, badPage));
        // A 404 response yields code -3 and then an empty result.
        new MetadataFetchTask(lookupListener).execute(serve(404, missing));
        String closed = serve(200, "");
        // The third server is stopped before its request, so the connection fails.
        servers.get(2).stop(0);
        new MetadataFetchTask(lookupListener).execute(closed);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("-1:" + badPage, TrackMetadata.empty(), "-3:" + missing, TrackMetadata.empty()),
                heard.subList(0, 4));
        // The connection failure yields code -2; only the prefix is checked because the text that
        // follows it is not fixed.
        assertTrue(((String) heard.get(4)).startsWith("-2:"));
        // assertSame shows that each failure is followed by one shared empty instance, not a new
        // one.
        assertSame(TrackMetadata.empty(), heard.get(5));
    }
}
