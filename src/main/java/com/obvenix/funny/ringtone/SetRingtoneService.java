/*
 * Handles each request on the IntentService worker thread. It reads the track, folder and sound
 * type from the intent, then picks the public directory and MediaStore flag for that type. It
 * copies the track there with copyTrack and inserts a MediaStore row for the copy. Only when the
 * insert returns a uri is that uri made the system default for the type. In every case one toast
 * is posted through showToast and one broadcast is sent.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that copies a track to public storage, registers the copy with MediaStore and makes
 * it the default ringtone, notification or alarm sound. The user is told by a toast; the screens get
 * a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Intent extra keys; senders must use these same strings, since onHandleIntent reads only
     * these.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE";

    /**
     * One of these two actions is broadcast per handled intent, after the toast has been posted.
     */
    private static final String BROADCAST_ACTION_RINGTONE_SET = "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ACTION_ERROR = "com.obvenix.funny.ringtone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String label, directory, flag;
        // Any type other than notification or alarm, whether TYPE_ALL or an unknown value, is
        // handled as a ringtone, so label, directory and flag are always set.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                label = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // Stays null if copying throws IOException or if insert returns null; both cases take the
        // error branch below.
        Uri uri = null;
        try {
            File file = copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory));
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension is everything after the last dot, e.g. giggle.ogg gives ogg. With no
            // dot, lastIndexOf is -1 and the whole name is looked up. An unknown extension stores
            // a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            // Marks the row as usable for the chosen sound type, e.g. IS_ALARM for TYPE_ALARM.
            values.put(flag, true);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.uri, e);
        }

        Intent broadcast;
        if (uri != null) {
            // Runs only after a successful insert, so the default is never pointed at a row that
            // was not created.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            showToast(getString(R.string.sound_was_set, label, item.title));
            broadcast = new Intent(BROADCAST_ACTION_RINGTONE_SET);
        } else {
            showToast(getString(R.string.unable_to_set_sound, label));
            broadcast = new Intent(BROADCAST_ACTION_ERROR);
        }
        // Receivers must accept CATEGORY_DEFAULT in their filter to match these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies an asset (folder + "/" + uri), a URL or a file track into dir, under the last part of its uri. */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
        // The result of mkdirs is ignored. If the directory is still missing, FileOutputStream
        // throws IOException and onHandleIntent reports the failure.
        dir.mkdirs();
        // The target name is the last path segment of item.uri, so two tracks with the same file
        // name share one target, and the later copy replaces the earlier one.
        File file = new File(dir, new File(item.uri).getName());
        // Asset tracks are checked first, then URL tracks; anything else is opened as a local file
        // path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.type == AudioItem.TrackType.URL ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop. Try-with-resources closes
            // both streams even when a read or write throws.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** Toasts need the main thread; onHandleIntent runs on the worker thread. */
    private void showToast(final String message) {
        // post returns at once, so the broadcast in onHandleIntent can go out before the toast
        // shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
