/*
 * Opens a store page for the link fragment in the string resource Market142429_sublink, building
 * the URLs in the format of whichever store build LinkHandler reports and passing them to
 * LinkHandler.openLink.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market142429 {
    public void runIntent(Context applicationContext) {
	
		Resources  resources = applicationContext.getApplicationContext().getResources();
		String sublinkval = resources.getString(R.string.Market142429_sublink);
				
		// The store is chosen in order: Amazon first, then another store, then Google Play as the
		// default.
		if (LinkHandler.isAmazonBuild()) {			
			// Amazon Appstore link
			
			String asin = LinkHandler.getAsin(sublinkval);
			
			// An empty ASIN means none was found in the fragment, so a toast is shown instead of
			// opening anything.
			if (asin.length() > 0) {
				
				LinkHandler.openLink(
					applicationContext,
					"amzn://apps/" + asin,
					"http://www.amazon.com/gp/mas/dl/" + asin
				);
	
			} else {
				Toast.makeText(applicationContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
	
		} else if (LinkHandler.isOtherStoreBuild()) {

			String linkBuilt = LinkHandler.buildOtherStoreLink(applicationContext, sublinkval);
			
			// A null or empty link opens nothing and, unlike the Amazon branch, shows no message.
			if (linkBuilt != null && !linkBuilt.equals("")) {
				
				LinkHandler.openLink(
					applicationContext,
					linkBuilt,
					linkBuilt
				);
			}
		} else {
			// Google Play link
			
			String prompt = "market://" + sublinkval;
			String fallback = "http://play.google.com/store/" + sublinkval;
			
			if (sublinkval.startsWith("details?") || sublinkval.startsWith("developer?")) {
				fallback = "http://play.google.com/store/apps/" + sublinkval;
			} else if (sublinkval.startsWith("dev?")) {
				// dev? fragments also get the apps/ path, but over https.
				fallback = "https://play.google.com/store/apps/" + sublinkval;
			}		
			
			LinkHandler.openLink(
					applicationContext,
					prompt,
					fallback);
		}

    }
}
