/*
 * Tests the audio cache service and the file downloader against a small HTTP server that each test
 * gets on a free loopback port. The tests drive the services through start intents or direct
 * calls. They then check results through the broadcasts Robolectric records for the application,
 * picked out by action with sent() and read through extras under the shared EXTRA prefix. host
 * supplies the application, the running services and the waits between steps.
 */
package galnotro.uae.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of every extra key; the tests append names such as FROM_URI, TO_PATH, STATUS or
	 * FILENAME.
	 */
	private static final String EXTRA = "galnotro.uae.radio.extra.";
	private final Host host = new Host();
	private HttpServer files;
	private String base;

	// Serves a 50000-byte song, an HTML page, and a slow song that takes ten seconds
	@Before
	public void serveFiles() throws IOException {
		// Port 0 lets the system pick a free port, read back for base below, so runs don't depend
		// on a fixed port; backlog 0 takes the system default.
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A length of 0 in sendResponseHeaders means a chunked body with no declared size. The
			// slow path then writes 200 chunks of 1000 bytes, 50 ms apart: 200000 bytes over about
			// ten seconds. Any other path writes one 50000-byte block with no pause.
			boolean slow = path.startsWith("/slow");
			// Only paths ending in .html are text/html, which the downloader test lists as
			// unacceptable; all others are audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, slow ? 0 : 50000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 200 : 1); i++) {
					out.write(new byte[slow ? 1000 : 50000]);
					out.flush();
					Thread.sleep(slow ? 50 : 0);
				}
			}
			catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		files.start();
		base = "http://127.0.0.1:" + files.getAddress().getPort();
		// Mounted storage lets the cache download; the first test switches it to removed to see a
		// download refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServing() {
		// A delay of 0 stops the server at once, so a slow download still sending is cut off
		// rather than waited for.
		files.stop(0);
	}

	/**
	 * Keeps send order, so tests can pick a broadcast by position, such as the third
	 * STATUS_CHANGE.
	 */
	private List<Intent> sent(String action) {
		List<Intent> matching = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				matching.add(intent);
			}
		}
		return matching;
	}

	/**
	 * An explicit intent to AudioCacheService whose action is the prefix plus the given name,
	 * carrying one extra; host.run() follows so the command has been handled before the caller
	 * asserts.
	 */
	private void cacheAction(String action, String extra, String value) {
		host.app.startService(new Intent("galnotro.uae.radio.AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
		host.run();
	}

	// A download into the downloads folder, named after the address
	private Intent download(String url) {
		// The folder is made first; TO_PATH names only the folder, the file name comes from the
		// address.
		File folder = new File(host.app.getCacheDir(), "downloads");
		folder.mkdirs();
		return new Intent().putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", folder.getPath());
	}

	private void downloadNow(Intent intent) {
		// handleIntent runs the download on the test thread; host.idle() follows before any
		// broadcast is read.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
		host.idle();
	}

	@Test
	public void cacheDownloadsIntoItsFolderServesTheFileAgainAndDeletesIt() {
		String song = base + "/song.mp3";
		cacheAction("DOWNLOAD", "FROM_URI", song);
		// The running instance that the DOWNLOAD start created, so its state can be queried
		// directly.
		AudioCacheService cache = (AudioCacheService)host.service(AudioCacheService.class);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(song));
		assertTrue(cache.isCached(song));
		File file = new File(cache.getPath(song));
		assertEquals(50000, file.length());
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertEquals(1, sent("galnotro.uae.radio.AudioCache.broadcast.DOWNLOADING").size());
		assertEquals(song, sent("galnotro.uae.radio.AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		// Index 2: the DOWNLOADED change is the third status change this download reports.
		assertEquals("DOWNLOADED", sent("galnotro.uae.radio.AudioCache.broadcast.STATUS_CHANGE").get(2).getStringExtra(EXTRA + "STATUS"));

		cacheAction("DOWNLOAD", "FROM_URI", song);
		// A second request for a cached address reports ALREADY_IN_CACHE with the same path and
		// leaves the status READY instead of fetching again.
		assertEquals(file.getPath(), sent("galnotro.uae.radio.AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getStatus(song));

		cacheAction("DELETE", "FROM_URI", song);
		// DELETED may arrive after cacheAction returns, so the test waits for it before checking
		// the file.
		host.await(() -> !sent("galnotro.uae.radio.AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(cache.isCached(song));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(cache.download(song, false, false));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cacheFilesAreSavedAndLoadedAndSwitchedBySaveThenLoad() throws IOException {
		// The binder is a ServiceBinder, hence the unchecked cast; getService gives the same
		// instance the tests call directly.
		AudioCacheService cache = ((ServiceBinder<AudioCacheService>)host.service(AudioCacheService.class).onBind(null)).getService();
		cache.setCurrentItem("a.dat");
		host.run();
		cache.setPinned("song", true);
		cache.setStatus("song", CacheItem.Status.QUEUED);

		// Switching the current cache file to b.dat saves a.dat once and starts b.dat without the
		// song entry.
		cache.setCurrentItem("b.dat");
		host.run();
		assertFalse(cache.hasItem("song"));
		assertEquals(1, sent("galnotro.uae.radio.AudioCache.broadcast.SAVED").size());

		// Switching back loads a.dat with the pinned song and its QUEUED status.
		cache.setCurrentItem("a.dat");
		host.run();
		assertTrue(cache.isCached("song"));
		assertEquals(CacheItem.Status.QUEUED, cache.getStatus("song"));

		cacheAction("SAVE_CACHE", "FILENAME", "c.dat");
		assertTrue(host.app.getFileStreamPath("c.dat").exists());
		cacheAction("LOAD_CACHE", "FILENAME", "c.dat");
		// Index 3: the fourth LOADED broadcast of this test names c.dat.
		assertEquals("c.dat", sent("galnotro.uae.radio.AudioCache.broadcast.LOADED").get(3).getStringExtra(EXTRA + "FILENAME"));

		// Three bytes are not a cache file: loading them gives one ERROR broadcast and leaves the
		// loaded entries in place.
		try (FileOutputStream out = host.app.openFileOutput("d.dat", 0)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		cacheAction("LOAD_CACHE", "FILENAME", "d.dat");
		assertEquals(1, sent("galnotro.uae.radio.AudioCache.broadcast.ERROR").size());
		assertTrue(cache.isCached("song"));
	}

	@Test
	public void theStationScreenUnpinsAGoneFileAndFollowsThePlayer() throws IOException {
		String[] stations = host.app.getResources().getStringArray(R.array.Radio107595_track_files);
		AudioCacheMap map = new AudioCacheMap();
		// The pinned path points at a file that was never created; the map is written to the cache
		// file the station screen uses.
		map.setPath(stations[0], new File(host.app.getCacheDir(), "gone.mp3").getPath());
		map.setPinned(stations[0], true);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Radio107595_cache.dat", 0))) {
			map.write(out);
		}
		ActivityController<Radio107595> controller = host.launch();
		// Position 1 is stations[1], the second station.
		shadowOf(controller.get().getListView()).performItemClick(1);
		host.run();
		host.pass(300);
		// A stop, restart and resume of the screen; afterwards the cache follows the second
		// station's stream and the missing first file is no longer cached.
		controller.stop().restart().resume();
		AudioCacheService cache = (AudioCacheService)host.service(AudioCacheService.class);
		host.await(() -> cache.getStatus(stations[1]) == CacheItem.Status.STREAMING);
		assertFalse(cache.isCached(stations[0]));
	}

	@Test
	public void downloaderReportsProgressAndRefusesWhatItCannotUse() {
		// The last PROGRESS broadcast reports all 50000 bytes of 50000, and the saved file has
		// that length.
		downloadNow(download(base + "/song.mp3"));
		List<Intent> progress = sent("galnotro.uae.radio.FileDownloader.broadcast.PROGRESS");
		Intent last = progress.get(progress.size() - 1);
		assertEquals(50000L, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(50000L, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		String saved = sent("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
		assertEquals(50000, new File(saved).length());

		ArrayList<String> html = new ArrayList<>(List.of("text/html"));
		downloadNow(download(base + "/page.html").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", html));
		// Port 1 on loopback is expected to have nothing listening, so the connection fails and
		// the error names the address.
		downloadNow(download("http://127.0.0.1:1/song.mp3"));
		// No TO_PATH extra, so the parameters are rejected.
		downloadNow(new Intent().putExtra(EXTRA + "FROM_URI", base + "/song.mp3"));
		List<Intent> errors = sent("galnotro.uae.radio.FileDownloader.broadcast.ERROR");
		// Three errors, one for each failing request, so the good download sent none.
		assertEquals(3, errors.size());
		assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("http://127.0.0.1:1/song.mp3", errors.get(1).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("Invalid parameters", errors.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String slow = base + "/slow.mp3";
		// onStartCommand is called directly, so the three requests queue in order: song, a cancel
		// for another address, then slow.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// A cancel for another address, arriving during the first download, neither stops it nor reports anything
		downloader.onStartCommand(download(base + "/song.mp3"), 0, 1);
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", base + "/other.mp3"), 0, 2);
		downloader.onStartCommand(download(slow), 0, 3);
		// Waiting for progress on the slow address makes the cancel hit a running download, not a
		// queued one.
		host.await(() -> sent("galnotro.uae.radio.FileDownloader.broadcast.PROGRESS").stream().anyMatch(intent -> slow.equals(intent.getStringExtra(EXTRA + "FROM_URI"))));
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", slow), 0, 4);
		// Two CANCELLED broadcasts are the signal that the cancel was handled.
		host.await(() -> sent("galnotro.uae.radio.FileDownloader.broadcast.CANCELLED").size() == 2);
		assertEquals(1, sent("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADED").size());
		assertTrue(sent("galnotro.uae.radio.FileDownloader.broadcast.ERROR").isEmpty());
		// The cancelled download leaves no file at its target path.
		assertFalse(new File(host.app.getCacheDir(), "downloads/slow.mp3").exists());
	}
}
