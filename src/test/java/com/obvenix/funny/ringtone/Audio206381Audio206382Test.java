package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String streamUri;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,10,50,2,128,Big Joke</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the screen with the service already holding its playlist: a stream and a missing asset. */
    private Activity start(Class<? extends Activity> screen, String playlistId) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander(playlistId, "").expand(
                new String[] {streamUri, "gone.ogg"}, new String[] {"Radio", "Gone"},
                new String[] {"A live stream.", "Not bundled."}, new String[] {"stream", "asset"}).build());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void trackInfo(Activity activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void streamInfoShowsTheServersStatus(Class<? extends Activity> screen, String playlistId) {
        trackInfo(start(screen, playlistId), 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nBig Joke", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online."));
    }

    @Test
    public void streamInfoShowsTheServersStatus() {
        streamInfoShowsTheServersStatus(Audio206381.class, "Audio206381/playlist_682429_672437_206381");
        streamInfoShowsTheServersStatus(Audio206382.class, "Audio206382/playlist_682429_672437_206382");
    }

    @Test
    public void unreadableAssetShowsTitleOnlyOn206381() {
        trackInfo(start(Audio206381.class, "Audio206381/playlist_682429_672437_206381"), 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not bundled.", text(info, R.id.description_text));
    }

    @Test
    public void unreadableAssetSaysSoOn206382() {
        trackInfo(start(Audio206382.class, "Audio206382/playlist_682429_672437_206382"), 1);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
