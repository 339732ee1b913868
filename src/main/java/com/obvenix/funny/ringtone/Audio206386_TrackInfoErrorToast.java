/*
 * Runnable that dismisses dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206386_TrackInfoErrorToast implements Runnable {
	final Audio206386 activity;

	Audio206386_TrackInfoErrorToast(Audio206386 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
