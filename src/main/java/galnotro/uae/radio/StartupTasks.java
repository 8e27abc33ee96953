package galnotro.uae.radio;

import android.content.Context;
import android.content.Intent;

/**
 * What the app does when its screen starts: start the audio cache, whose start registers its
 * receivers.
 */
final class StartupTasks {
	private StartupTasks() {
	}

	static void run(Context context) {
		context.startService(new Intent("galnotro.uae.radio.AudioCache.action.START", null, context, AudioCacheService.class));
	}
}
