/*
 * A track-details listener that closes the progress dialog, fills the item's fields and opens the
 * track info dialog. Artist, album and year come from the details, or are empty strings when
 * details are null.
 */
package com.obvenix.funny.ringtone;

final class TrackDetailsCallback implements TrackDetailsListener {
	final Audio206381 audio;
	final AudioItem item;
	
	TrackDetailsCallback(Audio206381 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
			// The progress dialog is closed before the track info dialog opens.
			audio.removeDialog(Audio206381.DIALOG_GETTING_TRACK_INFO);

			// Clearing the task and pending track marks the lookup as finished.
			audio.trackInfoTask = null;
			audio.pendingTrack = null;
			audio.trackTitle = item.title;
			if (details != null) {
				audio.trackArtist = details.artist;
				audio.trackAlbum = details.album;
				audio.trackYear = details.year;
			} else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;

			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;

			audio.hideRefreshItem();
			audio.showDialog(Audio206381.DIALOG_TRACK_INFO);
	}
}
