package com.obvenix.funny.ringtone;

/**
 * Fills the track-info fields from the loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio206382 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio206382.prepareTrackInfo(this.audio);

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

        Audio206382.updateTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        // The timers are stopped while the info dialog is showing.
        Audio206382.stopTimers(this.audio);
        this.audio.showDialog(2);
    }
}
