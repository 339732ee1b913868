/*
 * Runnable that removes the owner's dialog 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.obvenix.funny.ringtone;

import android.widget.Toast;

final class Audio206387_TrackInfoErrorToast
    implements Runnable
{

    final Audio206387 owner;

    Audio206387_TrackInfoErrorToast(Audio206387 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
