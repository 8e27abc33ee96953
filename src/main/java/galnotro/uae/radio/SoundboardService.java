/*
 * Soundboard playback built on AudioService. It supplies its own notification id, pending-intent
 * request code and action strings, and routes each start intent to the matching base request
 * handler. A play request restarts a sound that is already playing from its beginning. The
 * remote-control hooks do nothing here.
 */
package galnotro.uae.radio;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * These fixed values are handed to AudioService through the overridden getters.
	 */
	@Override
	final int getNotificationId() { return 1; }

	@Override
	final int getPendingIntentRequestCode() { return 2; }

	@Override
	public final String getPlayAction() { return "galnotro.uae.radio.soundboard.action.PLAY"; }

	@Override
	public final String getPauseAction() { return "galnotro.uae.radio.soundboard.action.PAUSE"; }

	@Override
	public final String getStopAction() { return "galnotro.uae.radio.soundboard.action.STOP"; }

	@Override
	public final String getSkipAction() { return "galnotro.uae.radio.soundboard.action.SKIP"; }

	@Override
	public final String getRewindAction() { return "galnotro.uae.radio.soundboard.action.REWIND"; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("galnotro.uae.radio.soundboard.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("galnotro.uae.radio.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("galnotro.uae.radio.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("galnotro.uae.radio.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("galnotro.uae.radio.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("galnotro.uae.radio.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			} else if ("galnotro.uae.radio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("galnotro.uae.radio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				// Intents with other or missing actions are ignored.
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not restart the service after killing it unless
		// there are new intents to deliver.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns a ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	// restart the current sound from the beginning if it is already playing
	@Override
	final void processPlayRequest(Intent intent) {
		// The seek happens only while playing and only if the controls support SEEK_TO, so the
		// base play request then starts from position 0.
		if (playbackState == PlaybackState.Playing && controls != null) {
			if (controls.isActionSupported(PlaybackControls.PlaybackAction.SEEK_TO)) {
				controls.seekTo(0);
			}
		}
		super.processPlayRequest(intent);
	}

	@Override
	final void tryToGetAudioFocus() {
		// Focus is requested only when it is not already held; if the request is refused,
		// focusState stays as it was.
		if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	// MediaPlayer event handlers

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing before the notification is updated, which shows the track
		// title followed by the playing text in brackets.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	// not used by the soundboard
	@Override protected final void updateRemoteTitle(String title) { }
	@Override protected final void updateRemoteMetadata(String title, long duration) { }
	@Override protected final void registerRemoteControl() { }
	@Override protected final void unregisterRemoteControl() { }
	@Override protected final void setRemotePaused() { }

	@Override protected final void setRemotePlaying() { }

}
