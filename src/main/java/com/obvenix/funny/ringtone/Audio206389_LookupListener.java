/*
 * Receives the result of a MetadataFetchTask lookup for one AudioItem: a found TrackMetadata is
 * handed with the item to the target's track info dialog, while on error only the status text may
 * be kept on the target and nothing is shown.
 */
package com.obvenix.funny.ringtone;

final class Audio206389_LookupListener
    implements MetadataFetchTask.LookupListener
{

    @Override
    public final void onLookupResult(TrackMetadata lookupresult)
    {
        target.showTrackInfoDialog(item, lookupresult);
    }

    @Override
    public final void onLookupError(String statusHtml, int resultCode)
    {
        // only these two result codes keep the returned status text
        switch(resultCode)
        {
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_UNPARSEABLE:
            target.lastStatusHtml = statusHtml;
            break;
        default:
            break;
        }
    }

    private final AudioItem item;
    private final Audio206389 target;

    Audio206389_LookupListener(Audio206389 target, AudioItem item)
    {
        this.target = target;
        this.item = item;
    }
}
