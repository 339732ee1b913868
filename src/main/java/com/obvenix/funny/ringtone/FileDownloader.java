package com.obvenix.funny.ringtone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per intent, one after another, on a worker thread. A download intent has no
 * action and carries FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE and
 * UNACCEPTABLE_MIME_TYPES. The file is written to TO_PATH + ".part" and renamed to TO_PATH when
 * complete. Each download broadcasts DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE), each with the extras of its intent. Without OVERWRITE a file already
 * at TO_PATH is reported DOWNLOADED at once. ACTION_CANCEL with FROM_URI stops the running
 * download of that uri.
 */
public class FileDownloader extends Service {

    public static final String
        ACTION_CANCEL =
            "com.obvenix.funny.ringtone.FileDownloader.action.CANCEL";

    public static final String
        BROADCAST_ACTION_DOWNLOADING =
            "com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADING",
        BROADCAST_ACTION_DOWNLOADED =
            "com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADED",
        BROADCAST_ACTION_CANCELLED =
            "com.obvenix.funny.ringtone.FileDownloader.broadcast.CANCELLED",
        BROADCAST_ACTION_ERROR =
            "com.obvenix.funny.ringtone.FileDownloader.broadcast.ERROR";

    public static final String
        EXTRA_FROM_URI =
            "com.obvenix.funny.ringtone.extra.FROM_URI",
        EXTRA_TO_PATH =
            "com.obvenix.funny.ringtone.extra.TO_PATH",
        EXTRA_ACCEPT_HEADER =
            "com.obvenix.funny.ringtone.extra.ACCEPT_HEADER",
        EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.obvenix.funny.ringtone.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A single thread runs downloads one at a time in arrival order, so currentUri and cancelled
     * always describe the one running download.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Downloads queued or running; read and written on the main thread only
    private int pending;
    /**
     * Volatile because the worker writes these fields and onStartCommand reads them on the main
     * thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here rather than queued, so it reaches the download that is running
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a uri that is queued but not running is ignored; that download still
            // runs later.
            if (uri != null && uri.equals(currentUri))
                cancelled = true;
        } else {
            // Counted on the main thread before queueing. The decrement is posted back to the main
            // thread, so the counter is never touched by the worker.
            pending++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--pending == 0)
                                stopSelf();
                        }
                    });
                }
            });
        }
        // A cancel that arrives with nothing pending stops the service at once; otherwise the last
        // finished download stops it.
        if (pending == 0)
            stopSelf();
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // This path broadcasts DOWNLOADED without a DOWNLOADING first and never sets currentUri.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(BROADCAST_ACTION_DOWNLOADED, request, null);
            return;
        }
        File part = new File(file.getPath() + ".part");
        currentUri = uri;
        // Reset for each download, so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        broadcast(BROADCAST_ACTION_DOWNLOADING, request, null);
        try {
            URLConnection connection = new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // An HTTP error status throws here
            InputStream in = connection.getInputStream();
            try {
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Parameters are dropped and the type lowercased, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". List entries must be lowercase to match.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                    throw new IOException("Unacceptable content type " + type);
                // Since Android 11 only the system creates the app's folder on external storage
                getExternalCacheDir();
                file.getParentFile().mkdirs();
                // Writing to ".part" keeps partial data away from TO_PATH, so the existence check
                // above only sees complete files.
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked between reads of up to 8192 bytes; a blocked read delays
                    // it until data arrives or the connection fails.
                    while (!cancelled && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Checked after the streams close, so a cancel arriving after the last read still
            // discards the finished file.
            if (cancelled) {
                part.delete();
                broadcast(BROADCAST_ACTION_CANCELLED, request, null);
            } else if (part.renameTo(file)) {
                broadcast(BROADCAST_ACTION_DOWNLOADED, request, null);
            } else {
                // Thrown so a failed rename is reported as ERROR and the part file is deleted
                // below.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            part.delete();
            broadcast(BROADCAST_ACTION_ERROR, request, e.toString());
        } finally {
            // Cleared so a later cancel for this uri finds nothing running.
            currentUri = null;
        }
    }

    /** The result goes out with the extras of the download intent. */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras travel with the result, so receivers can match it to its request by
        // FROM_URI.
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // shutdown() refuses new tasks but lets queued and running downloads finish.
        worker.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding is not supported.
        return null;
    }
}
