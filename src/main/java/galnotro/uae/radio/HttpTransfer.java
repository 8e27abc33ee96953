package galnotro.uae.radio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting its progress.
 */
final class HttpTransfer {

    /**
     * addBytes is given the length the server announces, when it does; reportProgress the bytes
     * saved so far, after each block, and returns true to stop the transfer.
     */
    interface TransferListener {
        void addBytes(long byteCount);

        boolean reportProgress(long progressBytes);
    }

    private HttpTransfer() {
    }

    /**
     * Connects and checks the answer; a null accept or user agent is left out. An error status
     * throws FileNotFoundException.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    // Whether the answer's content type, parameters aside, is one of these
    static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String type = contentType.split(";")[0].trim();
        for (String t : contentTypes) {
            if (t.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    // A transfer the listener stops leaves no file behind
    static void saveToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        long length = connection.getContentLength();
        if (length > 0)
            listener.addBytes(length);
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            long saved = 0;
            for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                saved += n;
                stopped = listener.reportProgress(saved);
            }
        }
        finally {
            connection.disconnect();
        }
        if (stopped)
            file.delete();
    }
}
