package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Track info for the tracks these two screens do not bundle: a live stream (its server's status
 * page) and an asset that cannot be opened, where 206381 shows the title alone and 206382 says it
 * could not get the info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206381Audio206382Test {
    private HttpServer server;
    private ScreenHost host;

    @Before
    public void startStatusServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,10,50,2,128,Big Joke</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopStatusServer() {
        server.stop(0);
    }

    /** Opens the screen while the player holds its playlist: a stream, then a missing asset. */
    private Activity open(int entry, String playlistId) {
        host = new ScreenHost();
        host.audioService.setPlaylist(new Playlist.PlaylistExpander(playlistId, "").expand(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "gone.ogg"},
                new String[] {"Radio", "Gone"}, new String[] {"A live stream.", "Not bundled."},
                new String[] {"stream", "asset"}).build());
        return host.open(entry);
    }

    private String trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.choose(((ViewGroup) list.getChildAt(0)).getChildAt(row), host.app.getString(R.string.audio_context_menu_track_info));
        return ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
    }

    @Test
    public void streamInfoShowsTheServersStatus() {
        String info = trackInfo(open(1, "Audio206381/playlist_682429_672437_206381"), 0);
        assertTrue(info, info.startsWith("Radio\n\nBig Joke\n") && info.contains("The stream is online."));
        info = trackInfo(open(2, "Audio206382/playlist_682429_672437_206382"), 0);
        assertTrue(info, info.startsWith("Radio\n\nBig Joke\n") && info.contains("The stream is online."));
    }

    @Test
    public void unreadableAssetShowsTheTitleAlone() {
        String info = trackInfo(open(1, "Audio206381/playlist_682429_672437_206381"), 1);
        assertTrue(info, info.startsWith("Gone\n") && info.contains("Not bundled."));
        info = trackInfo(open(2, "Audio206382/playlist_682429_672437_206382"), 1);
        assertTrue(info, info.startsWith("Gone\n") && info.contains("Not bundled."));
    }
}
