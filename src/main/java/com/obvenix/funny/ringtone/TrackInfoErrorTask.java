package com.obvenix.funny.ringtone;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio206382 audio;

    TrackInfoErrorTask(Audio206382 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio206382.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
