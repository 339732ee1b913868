/*
 * Tests AudioCacheService against a local HTTP server. The test calls the cache service's
 * onStartCommand directly. Whatever helper service it starts, such as FileDownloader,
 * AudioCacheLoader or AudioCacheSaver, receives that intent through deliverTo, as the system would
 * hand it over. Results are read back from the Application's recorded broadcasts. await pumps the
 * main looper while worker threads run. Each test gets its own server, cache service and helpers,
 * built in setUp and torn down in tearDown.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra key the service reads the track uri from, written out as a literal here.
     */
    private static final String FROM_URI = "com.obvenix.funny.ringtone.extra.FROM_URI";

    /**
     * The shadowed Application records every started service and sent broadcast that the
     * assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every helper built by start, destroyed in tearDown.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    /**
     * Holds back the rest of /slow.ogg. It is released by the cancel test and by tearDown, so the
     * handler does not sit out its five-second wait after a test.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private byte[] sound;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted so the service sees usable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A real asset is served, so a downloaded file can be compared byte for byte.
        sound = Files.readAllBytes(Paths.get("src/main/assets/Audio206380/playlist_682429_672437_206380/giggle.ogg"));
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/giggle.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A fixed content length equal to the payload size.
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        // Answers 200 with an HTML content type and an empty body; the failure test expects this
        // to end in ERROR, just as a missing path does.
        server.createContext("/page.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        // Sends 100 bytes, then blocks until slowRest is released or five seconds pass, so the
        // download stays in progress long enough to be cancelled.
        server.createContext("/slow.ogg", exchange -> {
            OutputStream body = exchange.getResponseBody();
            exchange.sendResponseHeaders(200, 0);
            body.write(sound, 0, 100);
            body.flush();
            try {
                slowRest.await(5, TimeUnit.SECONDS);
                body.write(sound);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // Created but never started by the system; the tests drive it through onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        downloader = start(FileDownloader.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The slow handler is released first so it cannot hold up the worker or server.stop.
        slowRest.countDown();
        for (ServiceController<? extends Service> helper : helpers)
            helper.destroy();
        // Fails unless the downloader's worker finishes within five seconds of its destroy, so no
        // download carries over into the next test.
        assertTrue(downloader.worker.awaitTermination(5, TimeUnit.SECONDS));
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Service> T start(Class<T> helperClass) {
        // Each helper is recorded before use so tearDown destroys it even if the test fails.
        ServiceController<T> helper = Robolectric.buildService(helperClass).create();
        helpers.add(helper);
        return helper.get();
    }

    /** Hands the next intent started by the app, parcelled as the system would, to the service. */
    private void deliverTo(Service helper) {
        // The intent is the next one the app started; the assertion checks it targets this
        // helper's class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(helper.getClass().getName(), intent.getComponent().getClassName());
        // Writing to a Parcel and reading back gives a fresh Intent whose extras must be
        // unparcelled. The test class loader is needed for any Parcelable extra of the app's own
        // classes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(getClass().getClassLoader());
        // The copy goes to the helper's onStartCommand with start id 1.
        helper.onStartCommand(copy, 0, 1);
    }

    /**
     * Broadcasts of the given action in the order they were sent, skipping null entries.
     */
    private List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        // The downloader broadcasts from its worker thread, so the list is copied rather than iterated.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (intent != null && action.equals(intent.getAction()))
                intents.add(intent);
        return intents;
    }

    /**
     * The EXTRA_STATUS of each status-change broadcast, in send order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : sent(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE))
            statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fails through assertTrue once five seconds pass without the condition holding.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            // Idling runs work posted to the main thread; the sleep gives the download and server
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void await(String action) throws InterruptedException {
        await(() -> !sent(action).isEmpty());
    }

    private void download(String uri) {
        // Always asks for autoplay, then hands the intent the service started to the downloader.
        cache.get().onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true), 0, 1);
        deliverTo(downloader);
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        String uri = url("/giggle.ogg");
        download(uri);
        await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);

        // The three statuses of one download, in order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(sent(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).get(0)
                .getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        File file = new File(cache.get().getFilePath(uri));
        assertEquals(cache.get().getCacheFolder(), file.getParent());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));

        // A second request finds the file and starts no download
        cache.get().onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, sent(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE).size());
        // The fourth status, after the first download's three, is READY.
        assertEquals("READY", statuses().get(3));

        // Asked to overwrite, it downloads the file again over a stale copy
        Files.write(file.toPath(), new byte[] {1});
        cache.get().onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, true), 0, 3);
        deliverTo(downloader);
        // Waits for a second DOWNLOADED, counting the first download's.
        await(() -> sent(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).size() == 2);
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedOrRefusedDownloadsEndInError() throws Exception {
        // A path with no context gets a 404 from the server; /page.ogg returns HTML. Broadcasts
        // are cleared each round so statuses shows only that path.
        for (String path : new String[] {"/missing.ogg", "/page.ogg"}) {
            shadowOf(app).clearBroadcastIntents();
            String uri = url(path);
            download(uri);
            await(AudioCacheService.BROADCAST_ACTION_ERROR);

            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
            assertFalse(cache.get().isCached(uri));
            assertFalse(new File(cache.get().getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.ogg");
        download(uri);
        // Waiting for DOWNLOADING makes the cancel hit a download that is running.
        await(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);

        cache.get().cancelDownload(uri);
        // cancelDownload starts a service intent, which is passed on to the downloader.
        deliverTo(downloader);
        // Releasing the handler keeps the connection from waiting out its five seconds.
        slowRest.countDown();
        await(() -> statuses().contains("CANCELLED"));

        // Neither the final file nor the temp file remains after a cancel.
        assertFalse(new File(cache.get().getFilePath(uri)).exists());
        assertFalse(new File(cache.get().getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/giggle.ogg");
        download(uri);
        await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        File file = new File(cache.get().getFilePath(uri));

        // Start id 2; ACTION_DELETE is handled by the cache service without a helper being
        // started.
        cache.get().onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(FROM_URI, uri), 0, 2);
        await(AudioCacheService.BROADCAST_ACTION_DELETED);

        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
        // A deleted uri reports READY again.
        assertEquals("READY", cache.get().getStatus(uri).name());
    }

    @Test
    public void cacheIsSavedToItsFileAndLoadedBack() throws Exception {
        String uri = url("/giggle.ogg");
        // No file yet: the loader hands over an empty cache
        cache.get().select("Audio206380_cache.dat");
        deliverTo(start(AudioCacheLoader.class));
        await(AudioCacheService.BROADCAST_ACTION_LOADED);
        download(uri);
        await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        // A playback position that must survive the save and reload.
        cache.get().setPosition(uri, 1500);

        // Destroying the service saves the loaded cache to its file
        cache.destroy();
        // Destroying the service must have started an AudioCacheSaver, whose intent is passed on
        // here.
        deliverTo(start(AudioCacheSaver.class));
        await(AudioCacheSaver.BROADCAST_ACTION_SAVED);

        // Cleared so the next LOADED wait only sees the reload's broadcast.
        shadowOf(app).clearBroadcastIntents();
        // A new service instance, so isCached and getItem can only pass from the reloaded file.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        cache.get().select("Audio206380_cache.dat");
        deliverTo(start(AudioCacheLoader.class));
        await(AudioCacheService.BROADCAST_ACTION_LOADED);

        assertTrue(cache.get().isCached(uri));
        assertTrue(new File(cache.get().getFilePath(uri)).exists());
        assertEquals(1500, cache.get().getItem(uri).position);
    }
}
