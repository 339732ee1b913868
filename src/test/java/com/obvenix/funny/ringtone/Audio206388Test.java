package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The track-info branches of Audio206388 that its bundled tracks do not reach. */
@RunWith(RobolectricTestRunner.class)
public class Audio206388Test {
    private ScreenHost host;
    private Audio206388 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new ScreenHost();
        screen = (Audio206388) host.start(new Intent(host.app, Audio206388.class));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Dialog requestInfo(AudioItem item) {
        screen.pendingTrackInfoItem = item;
        screen.showDialog(3);
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsWhatItsServerReports() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>12,1,40,100,9,128,Knock Knock Live</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Dialog info = requestInfo(new AudioItem(stream, "Radio", "Jokes all day.", AudioItem.TrackType.STREAM));

        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Knock Knock Live", text(info, R.id.title_text));
        assertEquals("The stream is online." + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Jokes all day.", text(info, R.id.description_text));
    }

    @Test
    public void missingAssetShowsTitleOnlyAndNoPendingTrackTellsTheUser() {
        Dialog info = requestInfo(new AudioItem("gone.ogg", "Gone", "Not bundled.", AudioItem.TrackType.ASSET));
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not bundled.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        requestInfo(null);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
