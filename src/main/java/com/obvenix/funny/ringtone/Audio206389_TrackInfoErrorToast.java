/*
 * Runnable that closes dialog 3 and tells the user with a long toast that track info could not be
 * fetched.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206389_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        target.removeDialog(3);
        Toast.makeText(target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio206389 target;

    Audio206389_TrackInfoErrorToast(Audio206389 target)
    {
        this.target = target;
    }
}
