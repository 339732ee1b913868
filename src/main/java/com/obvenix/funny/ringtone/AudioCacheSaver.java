/*
 * Each save request runs on the IntentService worker thread, one at a time. The reply intent
 * starts as ERROR and becomes SAVED only after the map is written and the stream is closed. It
 * always carries the requested file name back to the receivers.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app's private file EXTRA_FILENAME, then
 * broadcasts SAVED, or ERROR when it could not, with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String
        BROADCAST_ACTION_SAVED =
            "com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.SAVED",
        BROADCAST_ACTION_ERROR =
            "com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starting with the ERROR action means a missing map or any IOException both fall through
        // to an error broadcast without extra branches.
        Intent result = new Intent(BROADCAST_ACTION_ERROR);
        if (map != null) {
            try {
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    map.writeTo(out);
                }
                // This runs after the try-with-resources has closed the stream. A failure while
                // flushing the buffered bytes on close therefore throws first and still reports
                // ERROR.
                result.setAction(BROADCAST_ACTION_SAVED);
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a receiver can tell which save this result belongs to.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
