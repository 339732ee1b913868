/*
 * Receives track details for one AudioItem and shows them in the owner's track-info dialog: title
 * and description come from the item, artist, album and year from the details, and shoutcast is
 * always empty.
 */
package com.obvenix.funny.ringtone;

final class Audio206387_TrackDetailsListener implements TrackDetailsListener
{

    final Audio206387 owner;
    final AudioItem item;

    Audio206387_TrackDetailsListener(Audio206387 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null details, artist, album and year become empty strings and the dialog still
        // opens.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
