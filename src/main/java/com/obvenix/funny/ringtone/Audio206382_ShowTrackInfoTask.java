/*
 * A Runnable that swaps the loading dialog for the track info dialog, filling in only the item's
 * title and description and blanking artist, album, year and stream fields. It first clears the
 * pending task and item, then resets the scroll position and sets showingTrackInfo before the
 * dialog is shown.
 */
package com.obvenix.funny.ringtone;

final class Audio206382_ShowTrackInfoTask implements Runnable {
    final Audio206382 audio;
    final AudioItem item;

    Audio206382_ShowTrackInfoTask(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio206382.DIALOG_TRACK_INFO_LOADING);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.hideRefreshAction();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio206382.DIALOG_TRACK_INFO);
    }
}
