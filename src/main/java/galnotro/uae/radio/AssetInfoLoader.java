package galnotro.uae.radio;

/**
 * Reads the tags of an asset, given its file descriptor.
 */
final class AssetInfoLoader extends TrackInfoLoader {
	AssetInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}
}
