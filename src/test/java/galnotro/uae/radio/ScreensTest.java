/*
 * Tests the settings screen, the store link, the ringtone service, the station screen's look and
 * the session tracker, each on a Robolectric activity or service built in the test. The shared
 * host provides the application and launches the station screen.
 */
package galnotro.uae.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Host host = new Host();

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call sees the next start;
	 * null when nothing started.
	 */
	private String openedLink(Radio107595 screen) {
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		return opened != null ? opened.getDataString() : null;
	}

	@Test
	public void settingsShowAndKeepTheDefaultPlayMode() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.settings);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference)settings.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		mode.setValue("DOWNLOAD");
		assertEquals("Download, then play", mode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
		assertEquals("UAE Radio", settings.getSupportActionBar().getTitle());
	}

	@Test
	public void storeLinkOpensTheStoreElseTheWebElseSaysSo() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.market);
		// With activity checking off, every started intent counts, so the market address opens.
		assertEquals("market://details?id=galnotro.uae.radio", openedLink(screen));

		// Checking on, only intents that resolve can start; just the browser resolves, and only
		// for the web address, so the link falls back to it.
		shadowOf(host.app).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=galnotro.uae.radio";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(screen).clickMenuItem(R.id.market);
		assertEquals(web, openedLink(screen));

		// With this manufacturer nothing opens and a toast says so.
		ShadowBuild.setManufacturer("Amazon");
		shadowOf(screen).clickMenuItem(R.id.market);
		assertNull(openedLink(screen));
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
		// The package name is the id value up to the next &, such as "galnotro.uae.radio"; a link
		// with no id gives "".
		assertEquals("galnotro.uae.radio", MarketHelper.extractPackageName("details?id=galnotro.uae.radio&hl=en"));
		assertEquals("", MarketHelper.extractPackageName("developer?name=Someone"));
	}

	@Test
	public void ringtoneServiceCopiesRegistersAndSetsTheSound() throws Exception {
		// A three-byte file is copied and set as the notification sound; reading the stored sound
		// address back gives those three bytes.
		File tone = new File(host.app.getFilesDir(), "tone.mp3");
		Files.write(tone.toPath(), new byte[] { 1, 2, 3 });
		Intent intent = new Intent(host.app, SetRingtoneService.class)
				.putExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_ITEM", new AudioItem("Tone", tone.getPath(), "", "file"))
				.putExtra("galnotro.uae.radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		assertEquals("galnotro.uae.radio.SetRingtoneService.RINGTONE_SET", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		String sound = Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		try (InputStream copy = host.app.getContentResolver().openInputStream(Uri.parse(sound))) {
			assertEquals(3, copy.readAllBytes().length);
		}

		// A path with no file behind it makes the second broadcast an ERROR.
		intent.putExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_ITEM", new AudioItem("Gone", "/none/gone.mp3", "", "file"));
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		assertEquals("galnotro.uae.radio.SetRingtoneService.ERROR", shadowOf(host.app).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void stationScreenShowsItsTitleBackgroundAndCustomViews() {
		Radio107595 screen = host.launch().get();
		assertEquals("UAE Radio", screen.getSupportActionBar().getTitle());
		ImageView background = (ImageView)screen.findViewById(R.id.background_image);
		// The background image is the 32-pixel-wide bitmap.
		assertEquals(32, ((BitmapDrawable)background.getDrawable()).getBitmap().getWidth());

		TextView title = (TextView)screen.findViewById(R.id.track_title);
		// Focus moves to the stop button, yet the scrolling title still reports itself focused.
		screen.findViewById(R.id.stop).requestFocus();
		assertTrue(title instanceof ScrollingTextView && title.isFocused());

		SlidingPanel panel = (SlidingPanel)screen.findViewById(R.id.stop).getParent();
		// animationDuration is read by reflection and must be 250.
		assertEquals(250, (int)ReflectionHelpers.getField(panel, "animationDuration"));
		assertTrue(((ViewGroup)panel).getChildCount() > 0);
	}

	@Test
	public void theSessionLastsWhileAnyScreenShows() {
		((Set<?>)ReflectionHelpers.getStaticField(SessionTracker.class, "visibleScreens")).clear();
		ActivityController<Radio107595> stations = Robolectric.buildActivity(Radio107595.class).setup();
		long began = SessionTracker.sessionStart;
		assertTrue(began > 0);
		ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class).setup();
		// While the settings screen still shows, stopping the stations keeps the same start time;
		// stopping the last screen resets it to 0.
		stations.pause().stop();
		assertEquals(began, SessionTracker.sessionStart);
		settings.pause().stop();
		assertEquals(0, SessionTracker.sessionStart);
	}
}
