/*
 * Closes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206383ToastRunnable implements Runnable {

	final Audio206383 owner;

	Audio206383ToastRunnable( final Audio206383 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
