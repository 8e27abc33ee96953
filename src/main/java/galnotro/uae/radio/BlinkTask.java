package galnotro.uae.radio;

import android.os.Handler;

/**
 * Runs a step again and again, every delayMillis, until its task is removed from the handler.
 */
final class BlinkTask {
	boolean running;
	final Handler handler = new Handler();
	final long delayMillis = 500L;
	final Runnable task;

	BlinkTask(final Runnable step) {
		task = new Runnable() {
			@Override
			public final void run() {
				step.run();
				handler.postDelayed(this, delayMillis);
			}
		};
	}
}
