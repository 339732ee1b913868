/*
 * Runnable that swaps the pending dialog for the track info dialog, filling it only from the audio
 * item's own title and description and setting artist, album, year and shoutcast to empty strings.
 * showingTrackInfo is set before showDialog runs.
 */
package com.obvenix.funny.ringtone;

final class Audio206380_ShowTrackInfoTask implements Runnable {
	final Audio206380 outer;
	final AudioItem audioItem;

	Audio206380_ShowTrackInfoTask(final Audio206380 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio206380.DIALOG_PENDING_TRACK_INFO);
		this.outer.clearPendingTrackInfo();
		this.outer.refreshTrackInfo();
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio206380.DIALOG_TRACK_INFO);
	}
}
