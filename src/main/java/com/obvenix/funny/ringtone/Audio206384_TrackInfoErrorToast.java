/*
 * Runnable for when no track info can be had: it removes the owner's dialog 3 and shows a long
 * toast saying the info could not be got.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206384_TrackInfoErrorToast
  implements Runnable
{
  final Audio206384 owner;
  
  Audio206384_TrackInfoErrorToast(Audio206384 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
