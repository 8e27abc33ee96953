/*
 * Plays one track at a time through a fresh MediaPlayer per track, driven by start commands whose
 * action strings pick a request handler and by direct calls from bound screens. A track goes to
 * Preparing when prepareAsync starts, to Playing in onPrepared, and back to Stopped on stop, error
 * or the playlist's end; each change passes through setPlaybackState, which mirrors it into the
 * playlist and broadcasts it. Audio focus, a foreground notification and a media session are taken
 * as playback starts and all dropped by processStopRequest, which also stops the service.
 */
package galnotro.uae.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands it, with a MediaPlayer, while holding the
 * audio focus and a foreground notification. Screens bind to it and start it with its actions; it
 * tells them what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	enum FocusState {
		NoFocus,
		Focused
	}

	/**
	 * Assigned only through setPlaybackState in this class, which keeps the playlist and receivers
	 * in step.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Written by AudioFocusHelper's callback as well as by this class.
	 */
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;
	/**
	 * Null while no track is loaded, which makes rewind do nothing.
	 */
	PlaybackControls controls;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean keepPlaying;
	/**
	 * Kept from the last play request that carried PLAYER_TYPE and echoed in every state
	 * broadcast.
	 */
	private int playerType;
	private MediaSession session;

	/**
	 * A fixed id lets each updateNotification call replace the notification instead of adding
	 * another.
	 */
	int getNotificationId() { return 3; }

	int getPendingIntentRequestCode() { return 4; }

	/**
	 * These getters return the same strings onStartCommand matches.
	 */
	public String getPlayAction() { return "galnotro.uae.radio.audio.action.PLAY"; }

	public String getPauseAction() { return "galnotro.uae.radio.audio.action.PAUSE"; }

	public String getStopAction() { return "galnotro.uae.radio.audio.action.STOP"; }

	public String getSkipAction() { return "galnotro.uae.radio.audio.action.SKIP"; }

	public String getRewindAction() { return "galnotro.uae.radio.audio.action.REWIND"; }

	public String getPreviousAction() { return "galnotro.uae.radio.audio.action.PREVIOUS"; }

	public String getNextAction() { return "galnotro.uae.radio.audio.action.NEXT"; }

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("galnotro.uae.radio.audio.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("galnotro.uae.radio.audio.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("galnotro.uae.radio.audio.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("galnotro.uae.radio.audio.action.SKIP".equals(action) || "galnotro.uae.radio.audio.action.NEXT".equals(action)) {
				processSkipRequest();
			} else if ("galnotro.uae.radio.audio.action.PREVIOUS".equals(action)) {
				processPreviousRequest();
			} else if ("galnotro.uae.radio.audio.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("galnotro.uae.radio.audio.action.URL".equals(action)) {
				processUrlRequest(intent);
			} else if ("galnotro.uae.radio.audio.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("galnotro.uae.radio.audio.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service to resume
		// play.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player, focus and session before the service goes away.
		processStopRequest();
		super.onDestroy();
	}

	// Playlist

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	// The playlist shows the service's playback state
	public void syncPlaylist() {
		if (playlist != null) {
			playlist.setPlaybackState(playbackState);
		}
	}

	// With keepPlaying, the end of a track moves on to the next even when repeat is off
	public void setKeepPlaying(boolean keepPlaying) {
		this.keepPlaying = keepPlaying;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// State

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}

	// Playing from the network rather than from a file on the device
	public boolean isStreaming() {
		return isActive() && currentItem != null && currentItem.isLink();
	}

	// The elapsed time in seconds, or -1 when nothing plays
	public int getPosition() {
		// Only Playing and Paused report a position; Preparing and Stopped give -1.
		if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			// getCurrentPosition is in milliseconds and integer division drops the rest, so 2999
			// ms reads as 2.
			return player.getCurrentPosition() / 1000;
		}
		return -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// An untitled track shows its address instead.
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	public String getNowPlayingText() {
		return getTrackTitle();
	}

	void setPlaybackState(PlaybackState state) {
		// The state is stored before the broadcast so a receiver that asks the service sees the
		// new value.
		playbackState = state;
		syncPlaylist();
		Intent intent = broadcastIntent("galnotro.uae.radio.broadcast.STATE_CHANGED");
		intent.putExtra("galnotro.uae.radio.extra.STATE", state.name());
		intent.putExtra("galnotro.uae.radio.extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	// Requests

	/**
	 * Plays the track at TRACK_INDEX, or the current one without it. A paused track resumes; the
	 * track that is playing already goes on.
	 */
	void processPlayRequest(Intent intent) {
		playerType = intent.getIntExtra("galnotro.uae.radio.extra.PLAYER_TYPE", playerType);
		int index = intent.getIntExtra("galnotro.uae.radio.extra.TRACK_INDEX", -1);
		int current = playlist != null ? playlist.getCurrentIndex() : -1;
		// Example: with current index 2 Paused, no index or index 2 resumes it, while index 3 goes
		// to playTrack(3); a Preparing or Playing current track is left alone.
		if (currentItem != null && (index == -1 || index == current)) {
			if (playbackState == PlaybackState.Paused) {
				// A paused player is ready as it stands
				onPrepared(player);
				return;
			}
			if (playbackState != PlaybackState.Stopped) {
				return;
			}
		}
		// With no index and no current track, playback starts at the current index, or at 0 when
		// there is none (-1 clamps to 0).
		playTrack(index != -1 ? index : Math.max(current, 0));
	}

	/**
	 * releaseFocus false keeps the focus request, as pauseIfPlaying does for a pause caused by a
	 * focus loss.
	 */
	void processPauseRequest(boolean releaseFocus) {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			setRemotePaused();
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		}
		if (releaseFocus && focusHelper != null) {
			focusHelper.abandonFocus();
			focusState = FocusState.NoFocus;
		}
	}

	void processStopRequest() {
		stopCurrentTrack();
		// Leaves the foreground and removes the notification.
		stopForeground(true);
		if (focusHelper != null) {
			focusHelper.abandonFocus();
		}
		focusState = FocusState.NoFocus;
		unregisterRemoteControl();
		// stopSelf ends the started state; a bound service lives on until its clients unbind.
		stopSelf();
	}

	void processSkipRequest() {
		// A manual next; -1 means there is no next track, which ends playback.
		int index = playlist != null ? playlist.next(Playlist.Trigger.MANUAL) : -1;
		if (index != -1) {
			playTrack(index);
		} else {
			processStopRequest();
		}
	}

	void processPreviousRequest() {
		// Unlike skip, -1 here leaves the current track playing.
		int index = playlist != null ? playlist.previous() : -1;
		if (index != -1) {
			playTrack(index);
		}
	}

	void processRewindRequest() {
		// Does nothing with no track loaded or when the controls report seeking unsupported; the
		// broadcast lets screens reset their position to 0.
		if (controls != null && controls.isActionSupported(PlaybackControls.PlaybackAction.SEEK_TO)) {
			controls.seekTo(0);
			Intent intent = broadcastIntent("galnotro.uae.radio.broadcast.POSITION_CHANGED");
			intent.putExtra("galnotro.uae.radio.extra.SEEK_POSITION", 0);
			sendBroadcast(intent);
		}
	}

	// Plays the address in the intent's data, outside the playlist
	void processUrlRequest(Intent intent) {
		String uri = intent.getDataString();
		if (uri != null) {
			// The address doubles as title; one starting with http (https too) counts as a remote
			// file, any other as a local file.
			AudioItem item = new AudioItem(uri, uri, "", uri.startsWith("http") ? "url" : "file");
			// The playlist's current index is left unchanged.
			playItem(item);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			processPauseRequest(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			processPlayRequest(intent);
		}
	}

	public void stopCurrentTrack() {
		if (player != null) {
			player.release();
			player = null;
		}
		controls = null;
		currentItem = null;
		// The guard avoids a second STATE_CHANGED broadcast when already stopped.
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// No playlist, or a null item at that index, stops everything.
		if (item == null) {
			processStopRequest();
			return;
		}
		// The index is committed only once a track exists there.
		playlist.setCurrentIndex(index);
		playItem(item);
	}

	private void playItem(AudioItem item) {
		// The earlier player is released first, so only one player exists at a time; currentItem
		// is set afterwards because stopCurrentTrack clears it.
		stopCurrentTrack();
		currentItem = item;
		sendBroadcast(broadcastIntent("galnotro.uae.radio.broadcast.TRACK_CHANGED"));
		Intent text = broadcastIntent("galnotro.uae.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("galnotro.uae.radio.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		// Reaches the session only if one is registered already; a first track gets its title in
		// onPrepared.
		updateRemoteTitle(getTrackTitle());
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.getFolder() : "";
				// Asset paths are relative to the playlist's folder: folder music and address
				// a.mp3 open music/a.mp3, while an empty folder opens the address as it stands.
				AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player has its own hold on the data once setDataSource returns, so the
				// descriptor can close here.
				afd.close();
			} else {
				player.setDataSource(item.getUri());
			}
			// A live stream has no length to seek in
			controls = new PlaybackControls(player, !item.getSource().isStream());
			// Preparing is broadcast before prepareAsync so the state is already set when
			// onPrepared or onError arrives.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A setup failure takes the same path as a player error: stop everything and tell
			// screens.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	// MediaPlayer event handlers

	void tryToGetAudioFocus() {
		// Playback goes on even without focus; the state just records NoFocus.
		focusState = focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC) ? FocusState.Focused : FocusState.NoFocus;
	}

	void startPlayback() {
		tryToGetAudioFocus();
		registerRemoteControl();
		// Started after the session is registered so the playing state reaches it.
		player.start();
		setRemotePlaying();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// getDuration is in milliseconds, as the duration metadata key expects.
		updateRemoteMetadata(getTrackTitle(), mediaPlayer.getDuration());
		startPlayback();
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	// The end of a track moves on as the repeat mode says
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Example: repeat OFF with keepPlaying false stops after every track; otherwise next
		// decides, and -1 from it stops.
		boolean moveOn = playlist != null && (keepPlaying || playlist.getRepeatMode() != Playlist.RepeatMode.OFF);
		int index = moveOn ? playlist.next(Playlist.Trigger.COMPLETION) : -1;
		if (index != -1) {
			playTrack(index);
		} else {
			processStopRequest();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Intent intent = broadcastIntent("galnotro.uae.radio.broadcast.ERROR");
		// The message is built before stopping, because processStopRequest clears the current item
		// and the title would come out empty.
		intent.putExtra("galnotro.uae.radio.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle()));
		processStopRequest();
		sendBroadcast(intent);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// The foreground notification, which opens the app
	void updateNotification(String text) {
		Notification.Builder builder;
		// From Android O a notification needs a channel; creating one that exists again changes
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "playback");
		} else {
			builder = new Notification.Builder(this);
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			// Android 12 and later require a PendingIntent to state its mutability.
			builder.setContentIntent(PendingIntent.getActivity(this, getPendingIntentRequestCode(), launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		builder.setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true);
		startForeground(getNotificationId(), builder.build());
	}

	// Remote control through the platform's media session

	protected void registerRemoteControl() {
		// Created once and reused until unregisterRemoteControl releases it.
		if (session == null) {
			session = new MediaSession(this, getClass().getSimpleName());
			session.setActive(true);
		}
	}

	protected void unregisterRemoteControl() {
		if (session != null) {
			session.release();
			session = null;
		}
	}

	protected void setRemotePlaying() {
		setRemoteState(android.media.session.PlaybackState.STATE_PLAYING);
	}

	protected void setRemotePaused() {
		setRemoteState(android.media.session.PlaybackState.STATE_PAUSED);
	}

	private void setRemoteState(int state) {
		if (session != null) {
			// The position is reported as unknown, at normal speed.
			session.setPlaybackState(new android.media.session.PlaybackState.Builder()
					.setState(state, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
		}
	}

	protected void updateRemoteTitle(String title) {
		if (session != null) {
			// Replaces all metadata, so an earlier duration is dropped until updateRemoteMetadata
			// sets it again.
			session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
		}
	}

	protected void updateRemoteMetadata(String title, long duration) {
		if (session != null) {
			session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
					.putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
		}
	}
}
