package galnotro.uae.radio;

/**
 * Given the tags of a file or an asset, or null when none could be read.
 */
interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo info);
}
