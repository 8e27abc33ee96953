/*
 * Drives the station screen under Robolectric to check its track info dialog and its sharing. Each
 * test launches the screen through a Host, which runs the services the screen starts and tells the
 * media player about station addresses. Where a station must be online, a StationServer on a
 * loopback port supplies the SHOUTcast status. A dialog is opened by choosing a context menu item.
 * The test then polls until the screen's showingTrackInfo flag is set and reads the dialog view
 * from the private trackInfoView field.
 */
package galnotro.uae.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Host with its own
	 * running services.
	 */
	private final Host host = new Host();
	private StationServer station;

	@After
	public void stopStation() {
		// Only some tests start a server; stopping it frees port 8000 for the next test that binds
		// it.
		if (station != null) {
			station.stop();
		}
	}

	// Chooses an item of a row's context menu
	private static void contextMenu(Radio107595 screen, int group, int row) {
		// The item id carries the row and the group id picks the action: group 6 opens track info
		// and group 4 shares that row's station, as the tests below use them.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	// The track info dialog's view, once the lookup is done
	private View trackInfo(Radio107595 screen, int row) {
		contextMenu(screen, 6, row);
		// The lookup runs off the main thread, so await keeps idling the looper and running
		// services until the flag is set, and fails after ten seconds.
		host.await(() -> screen.showingTrackInfo);
		return ReflectionHelpers.getField(screen, "trackInfoView");
	}

	private void ok() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
	}

	private static String field(View dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so a test can tell a field the dialog left out from one
		// shown empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	// Hands the screen a playlist, as the playlist manager does
	private void expandTo(Playlist playlist) {
		Radio107595_PlaylistManager.setCurrentPlaylist(playlist);
		// The screen picks up the playlist on this broadcast, which host.run delivers on the main
		// looper.
		host.app.sendBroadcast(new Intent("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		host.run();
	}

	@Test
	public void aStationShowsWhatItsServerReportsAndKeepsItOverARotation() throws Exception {
		station = new StationServer(8000, "Morning news, part 1", 128, 50).start();
		InputStream listener = new URL("http://127.0.0.1:8000/live").openStream();
		// The first byte arrives only after the server's handler has counted this connection,
		// because it counts before sending headers; the status page then reports 1 current and 1
		// peak listener.
		listener.read();
		ActivityController<Radio107595> controller = host.launch();
		View dialog = trackInfo(controller.get(), 0);
		assertEquals("Station One\n\nMorning news, part 1", field(dialog, R.id.title_text));
		assertEquals("Online\nListeners: 1 of 50\nPeak listeners: 1\nMax listeners: 50\nBitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
		assertEquals("News and talk", field(dialog, R.id.description_text));
		assertNull(field(dialog, R.id.artist_text));
		listener.close();

		// Robolectric prepares a managed dialog only when it first shows it, so the new title is
		// looked up on a new screen
		station.setSongTitle("Weather");
		ok();
		controller = host.launch();
		dialog = trackInfo(controller.get(), 0);
		assertEquals("Station One\n\nWeather", field(dialog, R.id.title_text));

		// The platform shows the saved managed dialog again after a rotation; Robolectric keeps no
		// managed dialogs, so the host shows it as the platform would
		controller.recreate();
		host.run();
		assertTrue(controller.get().showingTrackInfo);
		controller.get().showDialog(2);
		View restored = ReflectionHelpers.getField(controller.get(), "trackInfoView");
		// A different view shows that the dialog was built again for the new screen, yet it still
		// carries the last title and description.
		assertTrue(restored != dialog);
		assertEquals("Station One\n\nWeather", field(restored, R.id.title_text));
		assertEquals("News and talk", field(restored, R.id.description_text));
	}

	@Test
	public void aStationWhoseServerIsDownShowsItsTitleAndDescriptionOnly() {
		Radio107595 screen = host.launch().get();
		View dialog = trackInfo(screen, 1);
		assertEquals("Station Two", field(dialog, R.id.title_text));
		assertEquals("Music all day", field(dialog, R.id.description_text));
		// No server listens on port 8002 in this test, so the status lookup fails and the status
		// field stays hidden.
		assertNull(field(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aFileShowsItsTagsAndAnAssetThatCannotBeOpenedItsTitle() {
		// The metadata is keyed by path, so only the file row has tags; missing.mp3 gets none.
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Radio107595 screen = host.launch().get();
		Playlist playlist = new Playlist.PlaylistExpander("Radio107595/test", null)
				.addTracks(new String[] { "/music/a.mp3", "missing.mp3" }, new String[] { "A", "B" }, null, new String[] { "file", "asset" }).build();
		expandTo(playlist);

		View dialog = trackInfo(screen, 0);
		assertEquals("A", field(dialog, R.id.title_text));
		assertEquals("The Band", field(dialog, R.id.artist_text));
		assertEquals("First", field(dialog, R.id.album_text));
		assertEquals("1999", field(dialog, R.id.year_text));

		ok();
		screen = host.launch().get();
		expandTo(playlist);
		dialog = trackInfo(screen, 1);
		assertEquals("B", field(dialog, R.id.title_text));
		assertNull(field(dialog, R.id.artist_text));
	}

	@Test
	public void anAssetIsReadThroughItsFileDescriptor() throws Exception {
		File file = File.createTempFile("sound", ".mp3");
		Files.write(file.toPath(), new byte[100]);
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
		// The key must match the descriptor, offset 0 and length 100 that the loader hands the
		// retriever, or the shadow returns no album.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 100), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
		// A one-element array lets the callback lambda store its result.
		TrackInfo[] result = new TrackInfo[1];
		new AssetInfoLoader(info -> result[0] = info).execute(afd);
		host.await(() -> result[0] != null);
		assertEquals("Sounds", result[0].getAlbum());
		assertNull(result[0].getArtist());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenStation() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to UAE Radio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen.getListView()).performItemClick(1);
		host.run();
		// Host lets each station prepare in 200 ms, so after 300 ms row 1 is playing when share is
		// chosen.
		host.pass(300);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Station Two http://127.0.0.1:8002/live", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The context menu shares row 0's station even while row 1 is playing.
		contextMenu(screen, 4, 0);
		assertEquals("Listening to Station One http://127.0.0.1:8000/live", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
