package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info paths of Audio206389 and Audio206392 that bundled tracks do not take: the tags of
 * a file, a bundled file that cannot be opened, and the status page of a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio206389And206392TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {8, "Audio206389"}, new Object[] {9, "Audio206392"});
    }

    private final int entry;
    private ScreenHost host;
    private Activity screen;

    public Audio206389And206392TrackInfoTest(int entry, String name) {
        this.entry = entry;
    }

    private AudioItem track(int index) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private String trackInfo(int index) {
        View row = ((ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
        host.choose(row, host.app.getString(R.string.audio_context_menu_track_info));
        String info = ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
        ShadowDialog.getLatestDialog().dismiss();
        // Android prepares a managed dialog on each showDialog; Robolectric only when it creates it.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void showsFileTagsFallsBackForAMissingAssetAndReadsAStreamStatus() throws Exception {
        host = new ScreenHost();
        screen = host.open(entry);

        AudioItem file = track(0);
        file.type = AudioItem.TrackType.FILE;
        file.uri = "/sdcard/tagged.ogg";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pranksters");
        assertTrue(trackInfo(0).contains("The Pranksters"));

        AudioItem missing = track(1);
        missing.uri = "missing.ogg";
        String info = trackInfo(1);
        assertTrue(info, info.contains(missing.title) && info.contains(missing.description));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,30,128,Live Laughs</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            missing.type = AudioItem.TrackType.STREAM;
            missing.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
            info = trackInfo(1);
            assertTrue(info, info.contains("Live Laughs") && info.contains(host.app.getString(R.string.metadata_status_online)));
        } finally {
            server.stop(0);
        }
    }
}
