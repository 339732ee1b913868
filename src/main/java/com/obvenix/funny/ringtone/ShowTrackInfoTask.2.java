package com.obvenix.funny.ringtone;

/**
 * Shows track info with only the item's own title and description, leaving every metadata field
 * blank.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio206382 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio206382.prepareTrackInfo(this.audio);
        Audio206382.stopTimers(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio206382.updateTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
