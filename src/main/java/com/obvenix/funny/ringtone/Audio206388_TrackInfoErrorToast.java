package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206388_TrackInfoErrorToast implements Runnable
{
	Audio206388_TrackInfoErrorToast(Audio206388 activity)
	{
		this.owner = activity;
	}

	final Audio206388 owner;

	@Override
	public final void run()
	{
		// Closes dialog 3 before the long toast reports that the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
