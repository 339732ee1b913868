package com.obvenix.funny.ringtone;

/**
 * Fills the track-info fields from the loaded metadata and shows the track info dialog in place
 * of the loading dialog.
 */
final class TrackInfoLoadedListener implements TrackDetailsListener {
    final Audio206382 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        this.audio.removeDialog(Audio206382.DIALOG_TRACK_INFO_LOADING);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with blank artist, album and year.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The refresh progress is stopped while the info dialog is showing.
        this.audio.hideRefreshAction();
        this.audio.showDialog(Audio206382.DIALOG_TRACK_INFO);
    }
}
