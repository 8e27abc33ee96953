package galnotro.uae.radio;

/**
 * How a track is played by default, as chosen in the settings (the DEFAULT_PLAY_MODE list).
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
