package galnotro.uae.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track: a file or a remote track by its address, or
 * an asset by its file descriptor.
 */
class TrackInfoLoader extends TrackInfoTask<Object, TrackInfo> {
	private final TrackInfoCallback callback;

	TrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (sources[0] instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor)sources[0];
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String uri = (String)sources[0];
				if (uri.startsWith("http://") || uri.startsWith("https://")) {
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri);
				}
			}
			return TrackInfo.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoLoaded(info);
	}
}
