package com.obvenix.funny.ringtone;

final class Audio206392_LookupListener implements MetadataFetchTask.LookupListener {
    final Audio206392 owner;
    final AudioItem item;

    Audio206392_LookupListener(final Audio206392 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Only error codes -1 and -3 record the text; every other code is ignored.
     */
    @Override
    public final void onLookupError(final String text, final int errorCode) {
        switch (errorCode) {
        default:
            return;
        case -3:
        case -1:
            // The code falls through from -1 and -3 and stores the received text on the activity.
            this.owner.lastBadHtml = text;
        }
    }

    @Override
    public final void onLookupResult(final TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
