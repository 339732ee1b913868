/*
 * Runnable that opens the owner's track-info dialog for one item with only its title and
 * description filled in, setting artist, album, year and shoutcast to empty strings.
 */
package com.obvenix.funny.ringtone;

final class Audio206387_ShowTrackInfoTask
    implements Runnable
{

    final Audio206387 owner;
    final AudioItem item;

    Audio206387_ShowTrackInfoTask(Audio206387 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        // Unlike the track-details listener, prepareTrackInfoDialog runs here before the fields
        // are assigned rather than just before showDialog.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
