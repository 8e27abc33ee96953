package galnotro.uae.radio;

import java.util.Locale;

/**
 * Formats an elapsed time in seconds as m:ss, or as h:mm:ss from an hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int totalSeconds) {
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
