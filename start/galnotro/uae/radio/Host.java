package galnotro.uae.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric leaves to whoever runs the app: it runs the services the app
 * starts, hands the bound playback and cache services their binders, and tells ShadowMediaPlayer
 * about the stations' addresses. The start and the tests use it; the app's own classes don't know it.
 */
public final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;

	public Host() {
		audio = (AudioService)service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		// The station screen binds the cache service with its START action; that bind gets the cache binder
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("galnotro.uae.radio.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
		for (String station : app.getResources().getStringArray(R.array.Radio107595_track_files)) {
			knowMedia(station, 3600000);
		}
	}

	// The player can open this address; it takes 200 ms to prepare
	static void knowMedia(String source, int durationMillis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMillis, 200));
	}

	// The one running instance of a service that stays (not an IntentService)
	Service service(Class<?> type) {
		Service service = running.get(type);
		if (service == null) {
			service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
			running.put(type, service);
		}
		return service;
	}

	// Runs each service the app started, then whatever their broadcasts start in turn
	@SuppressWarnings("unchecked")
	public void run() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			Class<?> type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>)type, intent).create().handleIntent().destroy();
			}
			else {
				service(type).onStartCommand(intent, 0, ++startId);
			}
		}
	}

	// Launches the station screen as a launcher would, and runs what it starts
	public ActivityController<Radio107595> launch() {
		ActivityController<Radio107595> controller = Robolectric.buildActivity(Radio107595.class).setup();
		run();
		return controller;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the main thread and the background tasks run until done, for ten seconds at most
	public void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}

	// Advances the main thread's clock, as time passing on the device
	public void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		run();
	}

	// What the station screen shows
	static String describe(Radio107595 screen) {
		StringBuilder out = new StringBuilder();
		out.append("[").append(screen.getSupportActionBar().getTitle()).append("]\n");
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, screen.getListView());
			out.append("  ").append(((TextView)row.findViewById(android.R.id.text1)).getText())
					.append(" | ").append(((TextView)row.findViewById(android.R.id.text2)).getText()).append("\n");
		}
		out.append("Now playing: ").append(((TextView)screen.findViewById(R.id.track_title)).getText())
				.append("  ").append(((TextView)screen.findViewById(R.id.time_current)).getText()).append("\n");
		out.append("Buttons:");
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop }) {
			View button = screen.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				out.append(" ").append(button.getContentDescription());
			}
		}
		return out.append("\n").toString();
	}

	static void screenshot(Activity screen, File file) throws IOException {
		View root = screen.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
