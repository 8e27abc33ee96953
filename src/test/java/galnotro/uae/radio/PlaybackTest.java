/*
 * Tests the radio player and the soundboard service. The player is reached through the station
 * screen's buttons, menu and list, or through start intents and direct calls to AudioService. Each
 * test checks playback state, the visible widgets, the foreground notification text and the
 * broadcasts sent. host.run() lets queued work finish and host.pass(ms) lets time go by, so
 * preparing, counting time, blinking and track ends can be observed.
 */
package galnotro.uae.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Host host = new Host();

	private static String text(Radio107595 screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private static boolean shows(Radio107595 screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the text of the latest notification the service ran in the foreground with, such as
	 * "Station One (Paused)".
	 */
	private static String notificationText(AudioService service) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * True if any broadcast recorded during the test has this action.
	 */
	private boolean broadcast(String action) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				return true;
			}
		}
		return false;
	}

	private void click(Radio107595 screen, int id) {
		// The click sends the service a command; host.run() lets it be handled before the caller
		// checks state.
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void tappingAStationPlaysItWithTitlePauseAndCountingTime() {
		Radio107595 screen = host.launch().get();
		shadowOf(screen.getListView()).performItemClick(1);
		host.run();
		assertEquals(AudioService.PlaybackState.Preparing, host.audio.getPlaybackState());
		host.pass(300);
		assertTrue(host.audio.isPlaying());
		assertEquals("Station Two", text(screen, R.id.track_title));
		assertEquals("Station Two (Playing)", notificationText(host.audio));
		assertTrue(shows(screen, R.id.pause));
		assertFalse(shows(screen, R.id.play));
		// After 2100 more ms of playing the clock reads 0:02, whole seconds only.
		host.pass(2100);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(host.audio.isStreaming());

		// a live stream can't be rewound
		host.app.startService(new Intent(host.audio.getRewindAction(), null, host.app, AudioService.class));
		host.run();
		assertFalse(broadcast("galnotro.uae.radio.broadcast.POSITION_CHANGED"));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopEnds() {
		Radio107595 screen = host.launch().get();
		click(screen, R.id.play);
		host.pass(300);
		assertEquals("Station One", host.audio.getTrackTitle());

		click(screen, R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals("Station One (Paused)", notificationText(host.audio));
		assertTrue(shows(screen, R.id.play));
		// While paused the current time blinks: hidden after 500 ms, shown again after another
		// 500.
		host.pass(500);
		assertFalse(shows(screen, R.id.time_current));
		host.pass(500);
		assertTrue(shows(screen, R.id.time_current));

		click(screen, R.id.play);
		assertTrue(host.audio.isPlaying());
		assertTrue(shows(screen, R.id.pause));

		// Stop leaves the foreground, shows play again and empties the title.
		click(screen, R.id.stop);
		assertTrue(host.audio.isStopped());
		assertTrue(shadowOf(host.audio).isForegroundStopped());
		assertTrue(shows(screen, R.id.play));
		assertEquals("", text(screen, R.id.track_title));

		click(screen, R.id.play);
		host.pass(300);
		// The menu's stop item ends playback just as the button does.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void losingTheAudioFocusPauses() {
		Radio107595 screen = host.launch().get();
		click(screen, R.id.play);
		host.pass(300);
		assertEquals(AudioService.FocusState.Focused, host.audio.focusState);
		// A permanent focus loss pauses and drops the focus state to NoFocus.
		host.audio.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(host.audio.isPaused());
		assertEquals(AudioService.FocusState.NoFocus, host.audio.focusState);
	}

	@Test
	public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
		// Each file is known to Host with 1000, short enough that passing 1200 or 1500 ms reaches
		// the end of a track.
		Host.knowMedia("/music/a.mp3", 1000);
		Host.knowMedia("/music/b.mp3", 1000);
		AudioService service = host.audio;
		service.setPlaylist(StationListTest.playlist("/music/a.mp3", "/music/b.mp3"));
		Intent play = new Intent(service.getPlayAction()).putExtra("galnotro.uae.radio.extra.TRACK_INDEX", 1);

		// Starting at index 1, the last track, with repeat off: its end stops the service.
		service.onStartCommand(play, 0, 1);
		host.pass(1500);
		assertTrue(service.isStopped());

		// With ALL_TRACKS the end of index 1 wraps to index 0 and playback goes on.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		service.onStartCommand(play, 0, 2);
		host.pass(1500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isActive());

		// ONE_TRACK replays index 0 when it ends.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.pass(1200);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isActive());

		// With repeat off but keep playing on, the end of index 0 moves to index 1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		service.setKeepPlaying(true);
		host.pass(1200);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReported() {
		AudioService service = host.audio;
		// The file was never made known to Host, so it can't be opened.
		service.setPlaylist(StationListTest.playlist("/music/missing.mp3"));
		service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
		host.run();
		assertTrue(service.isStopped());
		// The error is the last broadcast, and its message carries the address that failed.
		Intent error = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
		assertEquals("galnotro.uae.radio.broadcast.ERROR", error.getAction());
		assertEquals("Unable to play /music/missing.mp3", error.getStringExtra("galnotro.uae.radio.extra.ERROR_MESSAGE"));
	}

	@Test
	public void soundboardActionsRunThroughTheServiceLogic() {
		Host.knowMedia("/sounds/a.mp3", 10000);
		Host.knowMedia("/sounds/b.mp3", 10000);
		Host.knowMedia("/sounds/c.mp3", 10000);
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		board.setPlaylist(StationListTest.playlist("/sounds/a.mp3", "/sounds/b.mp3"));
		String action = "galnotro.uae.radio.soundboard.action.";
		Intent play = new Intent(action + "PLAY").putExtra("galnotro.uae.radio.extra.TRACK_INDEX", 0);

		board.onStartCommand(play, 0, 1);
		host.pass(300);
		assertTrue(board.isPlaying());
		// The soundboard runs in the foreground with notification id 1.
		assertEquals(1, shadowOf(board).getLastForegroundNotificationId());
		host.pass(2000);
		assertEquals(2, board.getPosition());
		// Playing the same index again restarts it at position 0.
		board.onStartCommand(play, 0, 2);
		host.run();
		assertEquals(0, board.getPosition());
		assertTrue(board.isPlaying());

		board.onStartCommand(new Intent(action + "PAUSE"), 0, 3);
		assertTrue(board.isPaused());
		// Each conditional action only acts in the matching state: PAUSE_IF_PLAYING leaves a
		// paused board paused, and a second PLAY_IF_PAUSED while playing does nothing.
		board.onStartCommand(new Intent(action + "PAUSE_IF_PLAYING"), 0, 4);
		assertTrue(board.isPaused());
		board.onStartCommand(new Intent(action + "PLAY_IF_PAUSED"), 0, 5);
		assertTrue(board.isPlaying());
		board.onStartCommand(new Intent(action + "PLAY_IF_PAUSED"), 0, 6);
		board.onStartCommand(new Intent(action + "PAUSE_IF_PLAYING"), 0, 7);
		assertTrue(board.isPaused());

		// After 1000 ms paused, REWIND puts the position back to 0.
		host.pass(1000);
		board.onStartCommand(new Intent(action + "REWIND"), 0, 8);
		host.run();
		assertEquals(0, board.getPosition());

		// SKIP moves to the next playlist entry, b.mp3, and plays it.
		board.onStartCommand(new Intent(action + "SKIP"), 0, 9);
		host.pass(300);
		assertEquals("/sounds/b.mp3", board.getCurrentItem().getUri());
		assertTrue(board.isPlaying());

		// The URL action plays the intent's data address, and the now-playing text is that
		// address.
		board.onStartCommand(new Intent(action + "URL", Uri.parse("/sounds/c.mp3")), 0, 10);
		host.pass(300);
		assertEquals("/sounds/c.mp3", board.getNowPlayingText());
		assertTrue(board.isPlaying());

		// STOP leaves the position at -1.
		board.onStartCommand(new Intent(action + "STOP"), 0, 11);
		assertTrue(board.isStopped());
		assertEquals(-1, board.getPosition());
	}

	@Test
	public void timeIsShownAsMinutesOrHours() {
		// Seconds are padded to two digits; hours appear only from an hour up: 725 = 12 × 60 + 5
		// gives 12:05, and 3725 = 3600 + 2 × 60 + 5 gives 1:02:05.
		assertEquals("0:07", TimeFormat.format(7));
		assertEquals("12:05", TimeFormat.format(725));
		assertEquals("1:02:05", TimeFormat.format(3725));
	}
}
