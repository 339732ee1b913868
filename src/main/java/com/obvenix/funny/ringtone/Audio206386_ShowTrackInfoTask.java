/*
 * Runnable that shows dialog 2 for one item with only its title and description. It first
 * dismisses dialog 3 and clears pending info, then blanks artist, album, year and shoutcast.
 */
package com.obvenix.funny.ringtone;

final class Audio206386_ShowTrackInfoTask implements Runnable {
	final Audio206386    activity;
	final AudioItem item;

	Audio206386_ShowTrackInfoTask(Audio206386 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
