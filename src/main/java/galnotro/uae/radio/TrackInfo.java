package galnotro.uae.radio;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a file or an asset.
 */
final class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	// The tags the retriever has, or null when it has none
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(artist, album, year);
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
