package com.obvenix.funny.ringtone;

import android.widget.Toast;

/**
 * No track info dialog follows this; the user only sees the toast.
 */
final class Audio206380_TrackInfoErrorToast implements Runnable {
	final Audio206380 outer;

	Audio206380_TrackInfoErrorToast(final Audio206380 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Closes the pending dialog and tells the user the track info could not be fetched.
		this.outer.removeDialog(Audio206380.DIALOG_PENDING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
