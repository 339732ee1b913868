package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206384$19
  implements Runnable
{
  final Audio206384 this$0;
  
  Audio206384$19(Audio206384 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
