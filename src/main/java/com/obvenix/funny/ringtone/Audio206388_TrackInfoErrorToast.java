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
		// Closes the metadata dialog before the long toast reports that the track info could not be fetched.
		owner.removeDialog(Audio206388.DIALOG_GETTING_METADATA_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
