package galnotro.uae.radio;

import android.media.MediaPlayer;

/**
 * What can be done to the player the service has now. A live stream can't seek.
 */
final class PlaybackControls {
	enum PlaybackAction {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean seekable;

	PlaybackControls(MediaPlayer player, boolean seekable) {
		this.player = player;
		this.seekable = seekable;
	}

	boolean isActionSupported(PlaybackAction action) {
		return action == PlaybackAction.SEEK_TO && seekable;
	}

	// The position is in milliseconds
	void seekTo(int position) {
		player.seekTo(position);
	}
}
