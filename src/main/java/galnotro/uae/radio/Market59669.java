/*
 * Opens a store page for the link held in a string resource, building the address for whichever
 * market MarketHelper reports.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market59669
{
	public void runIntent(Context aContext)
	{
		Context appContext = aContext.getApplicationContext();
		Resources res = appContext.getResources();
		String subLink = res.getString(R.string.Market59669_sublink);

		if (MarketHelper.isAmazonMarket())
		{
			// An empty package name shows a toast instead of opening anything.
			String appId = MarketHelper.extractPackageName(subLink);
			if (appId.length() > 0)
				MarketHelper.openUrl(aContext, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			else
				Toast.makeText(aContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

		}
		else if (MarketHelper.isCustomMarket())
		{
			String customUrl = MarketHelper.getCustomMarketUrl(aContext, subLink);
			// A null or empty custom URL leaves the call doing nothing.
			if (customUrl != null && !customUrl.equals(""))
				MarketHelper.openUrl(aContext, customUrl, customUrl);

		}
		else
		{
			String url;
			String webUrl;

			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
			{
				url = "market://" + subLink;
				webUrl = "http://play.google.com/store/apps/" + subLink;
			}
			else
			{
				url = "market://" + subLink;
				webUrl = "http://play.google.com/store/" + subLink;
			}

			MarketHelper.openUrl(aContext, url, webUrl);
		}

	}

}
