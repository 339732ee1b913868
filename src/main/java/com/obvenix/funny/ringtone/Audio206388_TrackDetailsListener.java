/*
 * Receives looked-up track details for one item and shows them in the owning activity's track info
 * dialog, after closing the metadata progress dialog and clearing the pending lookup.
 */
package com.obvenix.funny.ringtone;

final class Audio206388_TrackDetailsListener implements TrackDetailsListener
{
	Audio206388_TrackDetailsListener(Audio206388 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	final Audio206388 owner;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		//Display the results
		owner.removeDialog(Audio206388.DIALOG_GETTING_METADATA_ID);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year in place of the
		// details.
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio206388.DIALOG_TRACK_INFO_ID);
	}
}
