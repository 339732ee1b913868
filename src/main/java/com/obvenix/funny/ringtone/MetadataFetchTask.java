package com.obvenix.funny.ringtone;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, SHOUTcast's /7.html beside the stream
 * ("current,status,peak,max,unique,bitrate,title" in the page body), and reads it into a
 * TrackMetadata.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Told on the UI thread of the stream's status. A failed lookup is told with onLookupError
     * first and then with onLookupResult(TrackMetadata.empty()), so a waiting screen still gets
     * its result.
     */
    public interface LookupListener {
        void onLookupResult(TrackMetadata metadata);

        void onLookupError(String html, int code);
    }

    /** The page came but is not a status line; the error text is the page. */
    public static final int ERROR_UNPARSEABLE = -1;
    /** No page: bad address, connection or read failure; the error text is the exception. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status; the error text is the page it sent. */
    public static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final LookupListener listener;
    /**
     * Set by fail() on the background thread and read in onPostExecute. A task instance runs only
     * once, so the values describe this run.
     */
    private int errorCode;
    private String errorText;

    public MetadataFetchTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // SHOUTcast serves the status page only to a browser; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Error statuses are read from the error stream because getInputStream() would
                // throw on them.
                if (connection.getResponseCode() >= 400) {
                    return fail(ERROR_HTTP_STATUS, read(connection.getErrorStream()));
                }
                String html = read(connection.getInputStream());
                TrackMetadata metadata = parse(html);
                return metadata != null ? metadata : fail(ERROR_UNPARSEABLE, html);
            } finally {
                // Runs on every return, including the fail() paths.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(ERROR_CONNECTION, e.toString());
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // null means fail() recorded the error code and text.
        if (metadata == null) {
            listener.onLookupError(errorText, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onLookupResult(metadata);
    }

    private TrackMetadata fail(int code, String text) {
        errorCode = code;
        errorText = text;
        return null;
    }

    /** The status line of the page's text, or null when it has not its seven fields. */
    private static TrackMetadata parse(String html) {
        // fromHtml strips the page markup. A limit of 7 keeps commas of the title in the last
        // field, e.g. "5,1,9,100,4,128,A, B" gives title "A, B".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // All six counts must parse as int; any other text makes the page unparseable.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // The error stream can be null when there is no body; that reads as empty text.
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
