/*
 * Runnable that swaps dialog 3 for track info dialog 2 without lookup data: it fills the target's
 * track info fields with the item's title and description, blanks artist, album, year and
 * shoutcast, and marks the info as showing.
 */
package com.obvenix.funny.ringtone;

final class Audio206389_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        target.removeDialog(3);
        target.hideRefreshAction();
        target.resetTrackInfoScroll();
        target.trackInfoTitle = item.title;
        target.trackInfoArtist = "";
        target.trackInfoAlbum = "";
        target.trackInfoYear = "";
        target.trackInfoShoutcast = "";
        target.trackInfoDescription = item.description;
        target.clearPendingTrackInfo();
        target.showingTrackInfo = true;
        target.showDialog(2);
    }

    private final AudioItem item;
    private final Audio206389 target;

    Audio206389_ShowTrackInfoTask(Audio206389 target, AudioItem item)
    {
        this.target = target;
        this.item = item;
    }
}
