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
			// Dialog 3 is closed before dialog 2 opens.
			audio.removeDialog(3);

			Audio206381.prepareTrackInfo(audio);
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

			Audio206381.updateTrackInfoViews(audio);
			audio.showingTrackInfo = true;

			Audio206381.hideRefreshItem(audio);
			audio.showDialog(2);
	}
}
