/*
 * Static helpers that set an action bar's title text and whether it shows the title and an up
 * arrow on its home icon.
 */
package galnotro.uae.radio;

import com.actionbarsherlock.app.ActionBar;

/**
 * Sets what an action bar shows.
 */
final class ActionBarStyler {
	private ActionBarStyler() {
	}

	static void setDisplayFlags(ActionBar actionBar, boolean showTitle, boolean showHomeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	static void setTitle(ActionBar actionBar, CharSequence title) {
		actionBar.setTitle(title);
	}
}
