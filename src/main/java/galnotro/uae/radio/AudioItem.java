package galnotro.uae.radio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file, a local file or an asset in the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, named by the track type strings ("stream", "url", "file",
	 * "asset").
	 */
	public enum Source {
		STREAM,
		URL,
		FILE,
		ASSET;

		// Unknown or missing types are taken for local files.
		static Source fromType(String type) {
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type)) {
					return source;
				}
			}
			return FILE;
		}

		public boolean isStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Source.FILE);

	private final String title;
	private final String uri;
	private final String description;
	private final String artist;
	private final String album;
	private final String genre;
	private final Source source;

	AudioItem(String title, String uri, String description, String type) {
		this(title, uri, description, "", "", "", Source.fromType(type));
	}

	AudioItem(String title, String uri, String description, String artist, String album, String genre, Source source) {
		this.title = title != null ? title : "";
		this.uri = uri != null ? uri : "";
		this.description = description != null ? description : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.genre = genre != null ? genre : "";
		this.source = source;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getGenre() {
		return genre;
	}

	public Source getSource() {
		return source;
	}

	// A web address, worth handing on when the track is shared
	public boolean isLink() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	// A remote file, which can be kept in the audio cache; a live stream has no end to download
	public boolean isDownloadable() {
		return source == Source.URL && isLink();
	}

	// The same track, wherever it was listed: the addresses match
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	// The same entry: every field matches
	static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.isSameTrack(b) && a.title.equals(b.title) && a.description.equals(b.description)
				&& a.artist.equals(b.artist) && a.album.equals(b.album) && a.genre.equals(b.genre) && a.source == b.source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), Source.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
