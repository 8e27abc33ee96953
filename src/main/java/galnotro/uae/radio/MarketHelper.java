package galnotro.uae.radio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links. Amazon's devices take Amazon's store; a build made for another store names
 * that store's link in CUSTOM_MARKET_URL, with %s for the package name.
 */
final class MarketHelper
{
	private static final String CUSTOM_MARKET_URL = "";

	private MarketHelper()
	{
	}

	static boolean isAmazonMarket()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isCustomMarket()
	{
		return CUSTOM_MARKET_URL.length() > 0;
	}

	static String getCustomMarketUrl(Context context, String subLink)
	{
		String packageName = extractPackageName(subLink);
		return String.format(CUSTOM_MARKET_URL, packageName.length() > 0 ? packageName : context.getPackageName());
	}

	// The id in a link such as "details?id=com.example.app&hl=en", or "" when it has none
	static String extractPackageName(String subLink)
	{
		String query = Uri.parse("market://" + subLink).getQueryParameter("id");
		return query != null ? query : "";
	}

	// Opens the url, else the web address, else says that neither could be opened
	static void openUrl(Context context, String url, String webUrl)
	{
		for (String link : new String[] { url, webUrl })
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return;
			}
			catch (ActivityNotFoundException e)
			{
				// try the next link
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
