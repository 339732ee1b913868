package com.obvenix.funny.ringtone;

/**
 * Receives the result of a track info lookup, or an error code together with the returned text.
 */
final class Audio206388_LookupListener implements MetadataFetchTask.LookupListener
{
	Audio206388_LookupListener(Audio206388 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio206388 activity;
	final AudioItem item;

	@Override
	public final void onLookupResult(TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String html, int errorCode)
	{
		// only these error codes keep the returned text
		switch (errorCode)
		{
			// Other codes drop the text and leave lastBadHtml unchanged.
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_UNPARSEABLE:
			{
				activity.lastBadHtml = html;
				break;
			}
			default:
				break;
		}
	}
}
