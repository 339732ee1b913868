package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206389_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        target.removeDialog(3);
        // Closes dialog 3 and shows a long-duration toast, since the value 1 equals
        // Toast.LENGTH_LONG.
        Toast.makeText(target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio206389 target;

    Audio206389_TrackInfoErrorToast(Audio206389 target)
    {
        this.target = target;
    }
}
