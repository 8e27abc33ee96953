package galnotro.uae.radio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the shuffle and repeat modes and the playback
 * state. Its id is the path the screen gives it: the folder of its assets, then its name.
 */
public class Playlist {
	public enum LoadMode {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	// What moves the playlist on: the listener, or the end of a track
	public enum Trigger {
		MANUAL,
		COMPLETION
	}

	private static final Random random = new Random();

	private String id = "";
	private String name = "";
	private String description = "";
	private String owner = "";
	private LoadMode loadMode = LoadMode.AUTOMATIC;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	private int position;

	private Playlist() {
	}

	// A playlist read back by the loader
	Playlist(PlaylistLoader loader, Context context) {
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		description = p.description;
		owner = p.owner;
		loadMode = p.loadMode;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		playbackState = p.playbackState;
		tracks.addAll(p.tracks);
		currentIndex = p.currentIndex;
		position = p.position;
	}

	/**
	 * The playlist manager builds playlists on its own thread. Taking the class lock, which build
	 * holds while it fills a playlist, makes the newest build visible before playlists are compared.
	 */
	static synchronized void sync() {
	}

	// A playlist is built from the resource arrays when the app has them
	static boolean isExpandable(Context context) {
		Resources res = context.getResources();
		return res.getStringArray(R.array.Radio107595_track_files).length > 0;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	// The assets folder: the id up to its last slash
	public String getFolder() {
		int slash = id.lastIndexOf('/');
		return slash > 0 ? id.substring(0, slash) : "";
	}

	public List<AudioItem> getTracks() {
		return new ArrayList<AudioItem>(tracks);
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	// The address of an entry
	public String getEntry(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int getPosition() {
		return position;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public AudioService.PlaybackState getPlaybackState() {
		return playbackState;
	}

	public void setPlaybackState(AudioService.PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	// The index of the same entry, or -1
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (AudioItem.areSame(tracks.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	// The index of the first track with this address, or -1
	public int indexOf(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	// The same playlist, whatever its tracks are now
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	// The same playlist with the same tracks in the same order
	public boolean matches(Playlist other) {
		if (!isSamePlaylist(other) || other.tracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	// This very playlist object
	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/**
	 * Moves to the next track and returns its index, or -1 when there is none. The end of a track
	 * repeats it in ONE_TRACK mode; ALL_TRACKS wraps around; SHUFFLE picks any other track.
	 */
	public int next(Trigger trigger) {
		if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		return move(1);
	}

	public int previous() {
		return move(-1);
	}

	private int move(int step) {
		int size = tracks.size();
		if (size == 0) {
			return -1;
		}
		int index;
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			index = (Math.max(currentIndex, 0) + 1 + random.nextInt(size - 1)) % size;
		}
		else {
			index = currentIndex + step;
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				index = (index + size) % size;
			}
		}
		if (!isValidIndex(index)) {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Builds a playlist: from an older one and the resource arrays (the playlist manager), from
	 * the assets in its folder (setContext), or empty, as a template for the manager.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, CANCELLED, DONE }

		private final Playlist playlist = new Playlist();
		private Context assetContext;
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
			playlist.owner = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			setPath(id);
			if (name != null) {
				playlist.name = name;
			}
		}

		public PlaylistExpander setPath(String path) {
			playlist.id = path != null ? path : "";
			playlist.name = playlist.id.substring(playlist.id.lastIndexOf('/') + 1);
			return this;
		}

		// Take the tracks from the assets in the playlist's folder
		public PlaylistExpander setContext(Context context) {
			assetContext = context;
			return this;
		}

		public PlaylistExpander setDescription(String description) {
			playlist.description = description != null ? description : "";
			return this;
		}

		public PlaylistExpander setOwner(String owner) {
			playlist.owner = owner;
			return this;
		}

		public PlaylistExpander setLoadMode(LoadMode loadMode) {
			playlist.loadMode = loadMode;
			return this;
		}

		public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
			playlist.shuffleMode = shuffleMode;
			return this;
		}

		public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
			playlist.repeatMode = repeatMode;
			return this;
		}

		public PlaylistExpander setTracks(List<AudioItem> tracks) {
			playlist.tracks.clear();
			playlist.tracks.addAll(tracks);
			return this;
		}

		public PlaylistExpander setTrackIndex(int index) {
			playlist.currentIndex = index;
			return this;
		}

		public PlaylistExpander setPosition(int position) {
			playlist.position = position;
			return this;
		}

		// One track for each file, with the title, description and type at the same index
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		public Playlist build() {
			synchronized (Playlist.class) {
				if (assetContext != null) {
					addAssets();
				}
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
				return playlist;
			}
		}

		private void addAssets() {
			try {
				String[] files = assetContext.getAssets().list(playlist.getFolder());
				for (String file : files != null ? files : new String[0]) {
					int dot = file.lastIndexOf('.');
					playlist.tracks.add(new AudioItem(dot > 0 ? file.substring(0, dot) : file, file, "", "asset"));
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Writes a playlist as JSON, with the time it was written, and reads it back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("owner", playlist.owner);
				json.put("loadMode", playlist.loadMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playbackState", playlist.playbackState.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("position", playlist.position);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("title", item.getTitle()).put("uri", item.getUri())
							.put("description", item.getDescription()).put("artist", item.getArtist())
							.put("album", item.getAlbum()).put("genre", item.getGenre())
							.put("source", item.getSource().name()));
				}
				json.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		// Throws FileNotFoundException when the file isn't there
		public void read(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.getString("id");
				p.name = json.optString("name");
				p.description = json.optString("description");
				p.owner = json.optString("owner");
				p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
				p.currentIndex = json.getInt("currentIndex");
				p.position = json.getInt("position");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.tracks.add(new AudioItem(t.optString("title"), t.getString("uri"), t.optString("description"),
							t.optString("artist"), t.optString("album"), t.optString("genre"),
							AudioItem.Source.valueOf(t.getString("source"))));
				}
				timestamp = json.getLong("timestamp");
				playlist = p;
				if (state == LoaderState.RUNNING) {
					state = LoaderState.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
			catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			}
		}
	}
}
