/*
 * Routes a metadata lookup's outcome for one audio item back to its owner: a result is shown as
 * track info, while error text is kept only for HTTP-status and unparseable errors.
 */
package com.obvenix.funny.ringtone;

final class Audio206383LookupListener implements MetadataFetchTask.LookupListener {

	final AudioItem item;
	final Audio206383 owner;

	Audio206383LookupListener( final Audio206383 owner, final AudioItem audioItem )
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onLookupResult( final TrackMetadata result )
	{
		owner.showTrackInfo( item, result );
	}

	@Override
	public final void onLookupError( final String error, final int errorCode )
	{
		// Only these two error codes keep their text
		switch (errorCode)
		{
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_UNPARSEABLE:
			{
				owner.lastHtml = error;
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
