/*
 * A Runnable that closes the progress dialog and opens the track info dialog for one item. It
 * takes only the item's title and description and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.obvenix.funny.ringtone;

final class ShowTrackInfoTask implements Runnable {
	final Audio206381 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio206381 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio206381.DIALOG_GETTING_TRACK_INFO);
			audio.trackInfoTask = null;
			audio.pendingTrack = null;
			audio.hideRefreshItem();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;

			// The new dialog starts scrolled to the top.
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(Audio206381.DIALOG_TRACK_INFO);
	}
}
