/*
 * Runnable that removes the owning activity's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206392_TrackInfoErrorToast implements Runnable
{
  final Audio206392 owner;

  Audio206392_TrackInfoErrorToast(Audio206392 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
