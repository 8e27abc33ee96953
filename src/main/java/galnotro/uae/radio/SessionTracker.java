package galnotro.uae.radio;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's session: it begins when the first screen shows and ends when none is left.
 * The other lifecycle calls don't change it.
 */
final class SessionTracker {
	private static final Set<Activity> visibleScreens = new HashSet<Activity>();
	// When the session began; 0 while there is none
	static long sessionStart;

	private SessionTracker() {
	}

	static void onStart(Activity activity) {
		if (visibleScreens.isEmpty()) {
			sessionStart = System.currentTimeMillis();
		}
		visibleScreens.add(activity);
	}

	static void onStop(Activity activity) {
		activityStopped(activity);
	}

	static void activityStopped(Activity activity) {
		if (visibleScreens.remove(activity) && visibleScreens.isEmpty()) {
			sessionStart = 0;
		}
	}

	static void onCreate(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}
}
