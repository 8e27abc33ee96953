package galnotro.uae.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's live status from its station's status page (/7.html on the stream's host and
 * port) and hands it to the callback on the main thread; StreamInfo.empty() when the page can't be
 * had or read.
 */
final class MetadataLoader extends TrackInfoTask<String, StreamInfo> {
	interface Callback {
		void onMetadataLoaded(StreamInfo info);
	}

	private final Callback callback;

	MetadataLoader(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Status pages are given to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			return StreamInfo.parse(page.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		callback.onMetadataLoaded(info);
	}
}
