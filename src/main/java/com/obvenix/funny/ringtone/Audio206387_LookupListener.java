/*
 * Hands one AudioItem's metadata lookup result to its owning Audio206387, either showing the track
 * info or keeping the HTML returned by certain failed lookups.
 */
package com.obvenix.funny.ringtone;

final class Audio206387_LookupListener implements MetadataFetchTask.LookupListener
{

    final Audio206387 owner;
    final AudioItem item;

    Audio206387_LookupListener(Audio206387 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupError(String html, int code)
    {
        // Only HTTP-status and unparseable errors store the HTML in owner.lastBadHtml; any other
        // code returns without touching the owner, so lastBadHtml keeps its previous value.
        switch(code)
        {
        case MetadataFetchTask.ERROR_HTTP_STATUS: 
        case MetadataFetchTask.ERROR_UNPARSEABLE: 
            owner.lastBadHtml = html;
            break;

        default:
            return;
        }
    }
}
