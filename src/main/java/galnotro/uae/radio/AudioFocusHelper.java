/*
 * Requests and gives up music audio focus for an AudioService and, on each focus change, writes
 * the new focus state into the service's field, pausing playback on any change other than a full
 * gain.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for the audio focus on the service's behalf; losing it pauses the service.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Transient losses count as losses too, and a regained focus does not resume playback.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.focusState = AudioService.FocusState.Focused;
		} else {
			service.focusState = AudioService.FocusState.NoFocus;
			service.pauseIfPlaying();
		}
	}
}
