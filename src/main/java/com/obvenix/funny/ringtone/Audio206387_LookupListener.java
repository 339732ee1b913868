package com.obvenix.funny.ringtone;

final class Audio206387_LookupListener implements MetadataFetchTask.LookupListener
{

    final Audio206387 owner;
    final AudioItem item;

    Audio206387_LookupListener(Audio206387 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(TrackMetadata lookupresult)
    {
        // This forwards the lookup result to the owner, together with the item that was captured.
        owner.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onLookupError(String s, int i)
    {
        // Only codes -3 and -1 store the text passed with the error. Every other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;

        default:
            return;
        }
    }
}
