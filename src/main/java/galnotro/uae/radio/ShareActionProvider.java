package galnotro.uae.radio;

import android.content.Context;
import android.content.Intent;

/**
 * The share item's action provider: ActionBarSherlock's, under the names the screen calls.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	// The file that keeps which apps were shared to
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
