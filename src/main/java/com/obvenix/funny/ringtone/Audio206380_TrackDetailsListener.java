/*
 * Callback that takes fetched details for one audio item and fills the owner activity's track info
 * fields from them and from the item's title and description. It then refreshes the track info and
 * shows its dialog.
 */
package com.obvenix.funny.ringtone;

final class Audio206380_TrackDetailsListener implements
		TrackDetailsListener {
	final Audio206380 outer;
	final AudioItem audioItem;

	Audio206380_TrackDetailsListener(final Audio206380 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		// The pending dialog is removed first and the track info dialog is shown only after every
		// field is set.
		this.outer.removeDialog(Audio206380.DIALOG_PENDING_TRACK_INFO);
		this.outer.clearPendingTrackInfo();
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of fetched values.
		if (trackDetails != null) {
			this.outer.trackInfoArtist = trackDetails.artist;
			this.outer.trackInfoAlbum = trackDetails.album;
			this.outer.trackInfoYear = trackDetails.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfo();
		this.outer.showDialog(Audio206380.DIALOG_TRACK_INFO);
	}
}
