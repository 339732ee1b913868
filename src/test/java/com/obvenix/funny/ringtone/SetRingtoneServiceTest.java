/*
 * Drives the ringtone service directly with an audio item, its folder and a sound type. The cases
 * are a bundled asset for each type, a URL track from a local HTTP server, and a missing asset. A
 * test media provider registered under the MediaStore authority records inserted rows. Results are
 * traced from RingtoneManager's default URI to the provider row and from there to the copied file
 * in the type's public folder, then checked against the toast and the last broadcast. The main
 * looper is idled after each call, so toasts posted to it exist before the assertions.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for MediaStore: keeps each inserted row and answers its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, and the row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and getType keep or return data; query returns null, and update and delete
         * return 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        /**
         * The MIME type comes from the row the URI's id points to, so an id that insert never
         * returned throws.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Turns the 1-based id back into a list index; an id of 0 or past the end throws
         * IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
    }

    private static final String FOLDER = "Audio206380/playlist_682429_672437_206380";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    @Before
    public void setUp() {
        // A fresh provider before each test starts with no rows, which the missing-asset test
        // relies on.
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
    }

    private void setSound(String file, int type) {
        // Every asset case uses the title "Big Laugh" and an empty description; the file name is
        // looked up inside FOLDER.
        setSound(new AudioItem(file, "Big Laugh", "", AudioItem.TrackType.ASSET), type);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper runs the toasts the service posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // A broadcast without CATEGORY_DEFAULT fails the test, and with no broadcast at all
        // get(-1) throws.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // These arrays are parallel: the type, its public folder, the flag column set on the row,
        // and the label used in the toast.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] labels = {"ringtone", "notification sound", "alarm sound"};
        byte[] asset;
        // The asset's bytes are read once to compare with each copy.
        try (InputStream in = app.getAssets().open(FOLDER + "/laughing.ogg")) {
            asset = in.readAllBytes();
        }

        for (int i = 0; i < types.length; i++) {
            // Each round copies the same asset into that type's public folder and points the
            // type's default at the new row.
            setSound("laughing.ogg", types[i]);

            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "laughing.ogg");
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertEquals("Big Laugh", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals("Your " + labels[i] + " is now \"Big Laugh\".", ShadowToast.getTextOfLatestToast());
            assertEquals("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET", lastBroadcast());
        }
    }

    @Test
    public void downloadableTrackIsReadFromItsUrl() throws Exception {
        // Five known bytes let the copy be checked byte for byte.
        byte[] served = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed/honk.mp3", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed/honk.mp3";
            setSound(new AudioItem(url, "Honk", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The copy is named after the last path segment of the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "honk.mp3");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
        assertEquals("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void missingAssetEndsInErrorAndAToast() {
        // A missing asset must end in the ERROR broadcast and a toast, with no default sound set
        // and no media row inserted.
        setSound("missing.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals("com.obvenix.funny.ringtone.SetRingtoneService.ERROR", lastBroadcast());
        assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}
