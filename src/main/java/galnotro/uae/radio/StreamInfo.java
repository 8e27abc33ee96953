package galnotro.uae.radio;

/**
 * A station's status as its SHOUTcast-style status page gives it: current listeners, stream
 * status, peak listeners, max listeners (the station's limit), unique listeners, bitrate and the
 * song title.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads the page's one line of seven comma-separated fields; the song title may hold commas
	 * itself. Throws NumberFormatException when the line isn't such a line.
	 */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			throw new NumberFormatException("Not a status line: " + page);
		}
		return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[5].trim()), fields[6].trim());
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	// The station's limit, which the page gives as max listeners
	int getListenerLimit() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
