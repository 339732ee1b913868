package com.obvenix.funny.ringtone;

/**
 * Forwards a metadata lookup result for one AudioItem to the player screen.
 */
final class Audio206382_TrackLookupListener implements MetadataFetchTask.LookupListener {
    final Audio206382 audio;
    final AudioItem item;

    Audio206382_TrackLookupListener(Audio206382 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackMetadata result) {
        // The item is the one fixed at construction, not whatever the screen is showing now.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String error, int errorCode) {
        switch(errorCode) {
            // Only an HTTP error status or an unparseable page records the error text. Every other
            // code is ignored.
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_UNPARSEABLE:
                // Only the latest error text is kept; an earlier one is overwritten.
                this.audio.lastErrorHtml = error;
                break;
            default:
                break;
        }
    }
}
