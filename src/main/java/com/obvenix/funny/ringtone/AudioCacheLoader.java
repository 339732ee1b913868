package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app's private file EXTRA_FILENAME and broadcasts LOADED with
 * it in EXTRA_AUDIO_CACHE. Before the first save there is no file, and the map is empty. A file
 * that cannot be read gives ERROR. Both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public static final String
        BROADCAST_ACTION_LOADED =
            "com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.LOADED",
        BROADCAST_ACTION_ERROR =
            "com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_ACTION_LOADED);
        // Try-with-resources closes the stream on every path, including the caught exceptions.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // A truncated file (EOFException) or an unknown state name ends up here. ERROR carries
            // no cache extra, only the file name.
            result.setAction(BROADCAST_ACTION_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
