package com.obvenix.funny.ringtone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path or a web link.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    public FileTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes a path, a file: uri or an http(s) link alike.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable: the listener gets null.
            return null;
        } finally {
            try {
                // release() declares IOException; a failure there does not change the details
                // already read.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // details is null when the source was missing or unreadable.
        listener.onTrackDetails(details);
    }
}
