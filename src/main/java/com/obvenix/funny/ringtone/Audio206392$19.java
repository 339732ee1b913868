package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206392$19 implements Runnable
{
  final Audio206392 owner;

  Audio206392$19(Audio206392 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Passing 1 to Toast.makeText is the same as Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
