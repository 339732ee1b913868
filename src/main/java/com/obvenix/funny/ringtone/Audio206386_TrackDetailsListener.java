/*
 * Fills the activity's track-info fields for one item from looked-up details and shows dialog 2
 * after dismissing dialog 3. Null details leave artist, album and year blank.
 */
package com.obvenix.funny.ringtone;

final class Audio206386_TrackDetailsListener implements TrackDetailsListener {
	final Audio206386    activity;
	final AudioItem item;

	Audio206386_TrackDetailsListener(Audio206386 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after the fields are set, whereas
		// Audio206386_ShowTrackInfoTask calls it before setting them.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
