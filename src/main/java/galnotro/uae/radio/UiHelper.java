package galnotro.uae.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared look: their theme, their action bar and the default options menu.
 */
final class UiHelper {
	private UiHelper() {
	}

	/**
	 * What the action bar shows on each screen: the app's name.
	 */
	static class ActionBarOptions {
		String get(Context context, String screen) {
			return getAppName(context, 0);
		}
	}

	// The activity's own theme, else the app's
	static int getThemeId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	static void setupActionBar(ActionBar actionBar, boolean showHomeAsUp, String title) {
		ActionBarStyler.setDisplayFlags(actionBar, true, showHomeAsUp);
		ActionBarStyler.setTitle(actionBar, title);
	}

	// The bar takes the app's bar colour
	static void applyActionBarTheme(Context context, ActionBar actionBar, int themeId) {
		actionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.action_bar_background)));
	}

	static void applyTheme(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			applyActionBarTheme(actionBar.getThemedContext(), actionBar, themeId);
		}
	}

	// The default options menu: settings and the store link
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			activity.startActivity(new Intent(activity, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == R.id.market) {
			new Market59669().runIntent(activity);
			return true;
		}
		return false;
	}
}
