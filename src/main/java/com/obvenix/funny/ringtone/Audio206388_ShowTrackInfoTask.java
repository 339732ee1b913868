/*
 * Closes the metadata progress dialog, clears the pending lookup on the owning activity and opens
 * the track info dialog for one item using only its title and description.
 */
package com.obvenix.funny.ringtone;

final class Audio206388_ShowTrackInfoTask implements Runnable
{
	Audio206388_ShowTrackInfoTask(Audio206388 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	final Audio206388 owner;

	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(Audio206388.DIALOG_GETTING_METADATA_ID);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Blanking these keeps values set by an earlier lookup from showing in this dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio206388.DIALOG_TRACK_INFO_ID);
	}
}
