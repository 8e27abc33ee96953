/*
 * Tests how the station screen builds, saves and reloads its list, and how the playlist manager
 * service loads, saves, expands and cancels. It checks the status the manager reports and the
 * broadcast it sends. It also tests Playlist moves, comparisons and JSON round trips. The static
 * playlist() helper builds test playlists for the other test classes too.
 */
package galnotro.uae.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
	/**
	 * Prefix of every broadcast action the manager sends; tests append names such as
	 * PLAYLIST_LOADED.
	 */
	private static final String BROADCAST = "galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.";
	private final Host host = new Host();

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Every request names list.json; a test can replace it by putting FILENAME again.
	 */
	private static Intent manager(String action) {
		return new Intent("galnotro.uae.radio.Radio107595.PlaylistManager.action." + action)
				.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", "list.json");
	}

	/**
	 * handleIntent runs the request on the test thread, so the status read right after is that
	 * request's result.
	 */
	private PlaylistStatus handle(Intent intent) {
		Robolectric.buildIntentService(Radio107595_PlaylistManager.class, intent).create().handleIntent();
		return Radio107595_PlaylistManager.getStatus(host.app);
	}

	/**
	 * The id "Radio107595/test" is shared by every playlist built here. Each address serves as the
	 * file, title and description, with no track types.
	 */
	static Playlist playlist(String... uris) {
		return new Playlist.PlaylistExpander("Radio107595/test", null).addTracks(uris, uris, uris, new String[0]).build();
	}

	@Test
	public void launchBuildsAndSavesTheStationsAndALaterLaunchLoadsThem() {
		Radio107595 screen = host.launch().get();
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Station One", ((AudioItem)screen.getListAdapter().getItem(0)).getTitle());
		assertTrue(broadcasts().containsAll(List.of(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED")));
		assertTrue(host.app.getFileStreamPath("Radio107595_playlist.json").exists());

		shadowOf(host.app).clearBroadcastIntents();
		Radio107595 later = host.launch().get();
		assertTrue(broadcasts().contains(BROADCAST + "PLAYLIST_LOADED"));
		assertFalse(broadcasts().contains(BROADCAST + "PLAYLIST_EXPANDED"));
		assertEquals("Station Two", ((AudioItem)later.getListAdapter().getItem(1)).getTitle());
	}

	@Test
	public void refreshExpandsAgainUnderTheSpinner() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, its menu item shows an action view; once host.run() finishes the
		// expansion the view is gone and the list is saved.
		com.actionbarsherlock.view.MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Radio107595_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void shuffleAndRepeatAreKeptAndHandedToThePlaylistAndTheService() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Both modes are stored under their enum names and handed to the service's playlist.
		SharedPreferences prefs = host.app.getSharedPreferences("galnotro.uae.radio.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().getRepeatMode());
	}

	@Test
	public void managerLoadsFreshFilesOnlyAndSaysWhy() throws Exception {
		// A missing file gives NOT_FOUND; the NOT_LOADED broadcast carries that status by name.
		assertEquals(PlaylistStatus.NOT_FOUND, handle(manager("LOAD")));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra("galnotro.uae.radio.PlaylistManager.extra.STATUS"));

		Radio107595_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist fails; after a save, a load restores the playlist and
		// reports FRESH.
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(manager("SAVE")));
		Radio107595_PlaylistManager.setCurrentPlaylist(playlist("a", "b"));
		assertEquals(PlaylistStatus.SAVED, handle(manager("SAVE")));
		Radio107595_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.FRESH, handle(manager("LOAD")));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals("b", Radio107595_PlaylistManager.getCurrentPlaylist().getItem(1).getUri());

		// Five milliseconds of sleep make the saved file older than the 1 ms maximum age, so the
		// load reports STALE.
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE, handle(manager("LOAD").putExtra("galnotro.uae.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L)));

		// Text that isn't JSON fails to load, and so does an empty file name.
		try (FileOutputStream out = host.app.openFileOutput("list.json", 0)) {
			out.write("{not json".getBytes());
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(manager("LOAD")));
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(manager("LOAD").putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", "")));
		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
	}

	@Test
	public void managerExpandsTheArraysAndCancels() {
		// Expanding with no current playlist fails; with an empty one, the four arrays give two
		// entries: a stream first, then one described "Music all day".
		Radio107595_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(manager("EXPAND")));

		Radio107595_PlaylistManager.setCurrentPlaylist(playlist());
		Intent expand = manager("EXPAND")
				.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107595_track_files)
				.putExtra("galnotro.uae.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107595_track_titles)
				.putExtra("galnotro.uae.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107595_track_descriptions)
				.putExtra("galnotro.uae.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107595_track_types);
		assertEquals(PlaylistStatus.EXPANDED, handle(expand));
		Playlist expanded = Radio107595_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());
		assertTrue(expanded.getItem(0).getSource().isStream());
		assertEquals("Music all day", expanded.getItem(1).getDescription());
		// With SAVE_AFTER_EXPANDING the request ends SAVED instead of EXPANDED.
		assertEquals(PlaylistStatus.SAVED, handle(expand.putExtra("galnotro.uae.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)));

		Radio107595_PlaylistManager service = Robolectric.buildIntentService(Radio107595_PlaylistManager.class).create().get();
		service.onHandleIntent(expand);
		// The cancel comes through onStartCommand while the other requests are handled directly.
		// After it, both the next load and the next expand end cancelled.
		service.onStartCommand(manager("CANCEL"), 0, 1);
		service.onHandleIntent(manager("LOAD"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio107595_PlaylistManager.getStatus(host.app));
		service.onHandleIntent(expand);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio107595_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void playlistMovesAsShuffleAndRepeatSay() {
		// next(MANUAL) returns 0 on a fresh playlist, and previous() returns -1 there with repeat
		// off.
		Playlist p = playlist("a", "b", "c");
		assertEquals(0, p.next(Playlist.Trigger.MANUAL));
		assertEquals(-1, p.previous());
		p.setCurrentIndex(2);
		// From the last index a completion gives -1 with repeat off, and the same index with
		// ONE_TRACK. A manual next still gives -1.
		assertEquals(-1, p.next(Playlist.Trigger.COMPLETION));
		p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(2, p.next(Playlist.Trigger.COMPLETION));
		assertEquals(-1, p.next(Playlist.Trigger.MANUAL));
		// With ALL_TRACKS a manual next from the end wraps to 0, and previous() then wraps back to
		// 2.
		p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(0, p.next(Playlist.Trigger.MANUAL));
		assertEquals(2, p.previous());
		// In shuffle each of 20 manual moves must give a valid index other than the current one.
		p.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		for (int i = 0; i < 20; i++) {
			int before = p.getCurrentIndex();
			int after = p.next(Playlist.Trigger.MANUAL);
			assertTrue(after != before && p.isValidIndex(after));
		}
		// An empty playlist has no next index.
		assertEquals(-1, playlist().next(Playlist.Trigger.MANUAL));
	}

	@Test
	public void playlistsCompareByIdThenTracksThenIdentity() {
		Playlist p = playlist("a", "b");
		// isSamePlaylist compares ids only, so different tracks under the same id count as the
		// same. matches compares the tracks, and isIdenticalTo is false for an equal playlist that
		// is a separate object.
		assertTrue(p.isSamePlaylist(playlist("c")));
		assertFalse(p.matches(playlist("a", "c")));
		assertTrue(p.matches(playlist("a", "b")));
		assertFalse(p.isIdenticalTo(playlist("a", "b")));
		assertFalse(p.isSamePlaylist(new Playlist.PlaylistExpander("Other/test", null).build()));
		assertEquals(1, p.indexOf("b"));
		// The address alone finds index 1; an item with that address but another title isn't
		// found.
		assertEquals(-1, p.indexOf(new AudioItem("other title", "b", "b", "")));
	}

	@Test
	public void loaderKeepsThePlaylistAndItsTimeAsJson() throws Exception {
		Playlist p = playlist("a", "b");
		p.setCurrentIndex(1);
		p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0))) {
			// The loader writes the playlist with its index and repeat mode; reading it back
			// builds a playlist that matches.
			new Playlist.PlaylistLoader(p).write(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(host.app, "p.json");
		Playlist back = new Playlist(loader, host.app);
		assertTrue(back.matches(p));
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, back.getRepeatMode());
		// The folder is the part of the id before the slash. The timestamp must lie within 60000
		// ms of now.
		assertEquals("Radio107595", back.getFolder());
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		try {
			// Reading a file that doesn't exist throws FileNotFoundException.
			loader.read(host.app, "none.json");
			throw new AssertionError("read a missing file");
		}
		catch (FileNotFoundException expected) {
		}
	}
}
