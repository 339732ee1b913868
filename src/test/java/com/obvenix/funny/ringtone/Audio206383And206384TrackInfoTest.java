package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info branches the scenario's bundled tracks do not reach: a live stream's status
 * lookup, and a bundled track whose file cannot be opened.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio206383And206384TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {3, "Audio206383"}, new Object[] {4, "Audio206384"});
    }

    private final int entry;
    private final String name;
    private HttpServer server;
    private ScreenHost host;
    private Activity screen;

    public Audio206383And206384TrackInfoTest(int entry, String name) {
        this.entry = entry;
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,20,128,Funny Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        host = new ScreenHost();
        screen = host.open(entry);

        // The manager publishes a playlist with a live stream and a missing file.
        Playlist playlist = new Playlist.PlaylistExpander("Test", "Test").expand(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "missing.ogg"},
                new String[] {"Radio", "Lost"}, new String[] {"A live stream.", "A lost file."},
                new String[] {"stream", "asset"}).build();
        if (entry == 3) {
            Audio206383_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audio206384_PlaylistManager.setCurrentPlaylist(playlist);
        }
        host.app.sendBroadcast(new Intent("com.obvenix.funny.ringtone." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.pump();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String trackInfo(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        View view = ((ViewGroup) list.getChildAt(0)).getChildAt(row);
        host.choose(view, host.app.getString(R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
    }

    @Test
    public void liveStreamInfoShowsTheStreamStatus() {
        String info = trackInfo(0);
        assertTrue(info, info.contains("Radio\n\nFunny Song"));
        assertTrue(info, info.contains(host.app.getString(R.string.metadata_status_online)));
        assertTrue(info, info.contains(host.app.getString(R.string.metadata_current_listeners, 12, 20)));
        assertTrue(info, info.contains(host.app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void unreadableTrackShowsItsTitleAndDescription() {
        String info = trackInfo(1);
        assertTrue(info, info.startsWith("Lost\n" + host.app.getString(R.string.audio_track_info_description) + "\nA lost file.\n"));
    }
}
