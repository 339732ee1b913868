package com.obvenix.funny.ringtone;

/**
 * Forwards a metadata lookup result for one AudioItem to the player screen.
 */
final class TrackLookupListener implements MetadataFetcher.LookupListener {
    final Audio206382 audio;
    final AudioItem item;

    TrackLookupListener(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audio206382.showTrackInfo(this.audio, this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch(errorCode) {
            // Only error codes -3 and -1 record the error text. Every other code is ignored.
            case -3:
            case -1:
                this.audio.lastErrorHtml = error;
                break;
            default:
                break;
        }
    }
}
