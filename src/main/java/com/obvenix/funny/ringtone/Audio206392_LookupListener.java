/*
 * Receives metadata lookup callbacks for one audio item on behalf of its owning screen. A result
 * is passed along with the item to showTrackInfo, while selected errors store the returned text in
 * the owner's lastBadHtml.
 */
package com.obvenix.funny.ringtone;

final class Audio206392_LookupListener implements MetadataFetchTask.LookupListener {
    final Audio206392 owner;
    final AudioItem item;

    Audio206392_LookupListener(final Audio206392 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Only an unparseable page or an HTTP error status records the text; other codes are ignored.
     */
    @Override
    public final void onLookupError(final String text, final int errorCode) {
        switch (errorCode) {
        default:
            return;
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_UNPARSEABLE:
            this.owner.lastBadHtml = text;
        }
    }

    @Override
    public final void onLookupResult(final TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
