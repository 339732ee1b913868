/*
 * Fills the owner's track-info fields for one audio item from looked-up details, then replaces
 * dialog 3 with dialog 2.
 */
package com.obvenix.funny.ringtone;

final class Audio206383TrackDetailsListener implements TrackDetailsListener {

	final AudioItem item;
	final Audio206383 owner;

	Audio206383TrackDetailsListener( final Audio206383 owner,
		final AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails( final TrackDetails details )
	{
		owner.removeDialog( 3 );
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null details object leaves artist, album and year as empty strings rather than null.
		if ( details != null )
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
		// Shoutcast text is cleared for every result, and the description always comes from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.clearPendingTrackInfo();
		// The flag is set before resetTrackInfoScroll runs and before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog( 2 );
	}
}
