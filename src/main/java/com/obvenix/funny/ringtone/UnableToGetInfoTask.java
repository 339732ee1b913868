package com.obvenix.funny.ringtone;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports through a long toast that track info could not be
 * loaded.
 */
final class UnableToGetInfoTask implements Runnable {
	final Audio206381 audio;
	
	UnableToGetInfoTask(final Audio206381 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio206381.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
