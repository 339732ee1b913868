/*
 * Runs once for each screen class, named Audio followed by each listed id. Each run opens the
 * screen through ScreenHost and reads the text of the track-info dialog, chosen from a row's
 * context menu. One test has the metadata retriever give the same tags for any asset. The other
 * starts a local HTTP server that serves a status page. It gives the service a playlist holding a
 * stream on that server and an asset that does not exist, then checks the dialog of both rows.
 * tearDown resets the shadow data sources and stops the server, so neither carries into the next
 * screen's run.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info paths of each screen that its bundled tracks do not take in the scenario: the
 * tags of a bundled track, a live stream's status, and a track whose file is missing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /**
     * The {0} pattern labels each run with its screen name, such as Audio206380.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"206380", "206381", "206382", "206383", "206384", "206386", "206387", "206388", "206389", "206392"}) {
            screens.add(new Object[] {"Audio" + id});
        }
        return screens;
    }

    private final String name;
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;

    public TrackInfoScreensTest(String name) {
        this.name = name;
    }

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private Activity open() {
        return host.start(new Intent().setClassName(host.app, "com.obvenix.funny.ringtone." + name));
    }

    private String trackInfo(Activity screen, int row) {
        // The recycler's first child holds one view per row, so getChildAt(row) is the view for
        // that playlist position.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        host.choose(rows.getChildAt(row), host.app.getString(R.string.audio_context_menu_track_info));
        String info = ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
        // Android prepares the info dialog at each showing, Robolectric only when it creates it.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "removeDialog", ReflectionHelpers.ClassParameter.from(int.class, 2));
        return info;
    }

    @Test
    public void showsTheTagsOfABundledTrack() {
        // Any asset the retriever is given carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        // The source is keyed on the same string the transform returns, so the tags added below
        // match whatever asset the screen opens.
        DataSource source = DataSource.toDataSource("bundled track");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Funny Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Phone Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        String info = trackInfo(open(), 0);
        // Passing info as the message prints the whole dialog text when the check fails.
        assertTrue(info, info.contains("Funny Ringtones\n") && info.contains("Phone Sounds\n") && info.contains("2026\n"));
    }

    @Test
    public void showsAStreamsStatusAndFallsBackForAMissingFile() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The playlist's stream path is /live, yet only /7.html is served, so the lookup asks for
        // this page on the stream's host.
        server.createContext("/7.html", exchange -> {
            // Fields in order: current listeners 3, status 1, peak 10, max 100, unique 7, bitrate
            // 128, then the stream title Big Joke.
            byte[] page = "<html><body>3,1,10,100,7,128,Big Joke</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The screen takes up the service's copy of its own playlist, here a stream and a lost asset.
        String id = name + "/playlist_682429_672437_" + name.substring(5);
        // For Audio206381 the id is Audio206381/playlist_682429_672437_206381. The four arrays run
        // in parallel: files, titles, descriptions, types. Index 0 is the stream and index 1 the
        // lost asset.
        host.audioService.setPlaylist(new Playlist.PlaylistExpander(id, null).expand(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live", "lost.ogg"},
                new String[] {"Joke Radio", "Lost Laugh"}, new String[] {"Jokes all day.", "Gone."},
                new String[] {"stream", "asset"}).build());
        Activity screen = open();

        String info = trackInfo(screen, 0);
        // Row 0 shows the playlist title, a blank line, then the stream title taken from the
        // status page.
        assertTrue(info, info.contains("Joke Radio\n\nBig Joke\n") && info.contains("Jokes all day.\n"));
        assertTrue(info, info.contains(host.app.getString(R.string.metadata_status_online) + "\n"
                + host.app.getString(R.string.metadata_current_listeners, 3, 7)));
        info = trackInfo(screen, 1);
        // The asset cannot be read, so its dialog still begins with the title and carries the
        // description from the playlist.
        assertTrue(info, info.startsWith("Lost Laugh\n") && info.contains("Gone.\n"));
    }
}
