/*
 * Track details callback that opens track info dialog 2 for the item in place of dialog 3, taking
 * artist, album and year from the details and title and description from the item.
 */
package com.obvenix.funny.ringtone;

final class Audio206389_TrackDetailsListener
    implements TrackDetailsListener
{

    @Override
    public final void onTrackDetails(TrackDetails trackinfo)
    {
        target.removeDialog(3);
        target.hideRefreshAction();
        target.trackInfoTitle = item.title;
        // Null details still open the dialog, with those three fields blank; shoutcast is blanked
        // in both cases.
        if(trackinfo != null)
        {
        	target.trackInfoArtist = trackinfo.artist;
        	target.trackInfoAlbum = trackinfo.album;
            target.trackInfoYear = trackinfo.year;
        } else
        {
        	target.trackInfoArtist = "";
        	target.trackInfoAlbum = "";
        	target.trackInfoYear = "";
        }
        target.trackInfoShoutcast = "";
        target.trackInfoDescription = item.description;
        target.clearPendingTrackInfo();
        target.showingTrackInfo = true;
        target.resetTrackInfoScroll();
        target.showDialog(2);
    }

    private final AudioItem item;
    private final Audio206389 target;

    Audio206389_TrackDetailsListener(Audio206389 target, AudioItem item)
    {
        this.target = target;
        this.item = item;
    }
}
