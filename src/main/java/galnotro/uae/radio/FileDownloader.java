/*
 * Downloads one URL per queued intent to a file or directory and reports each stage through
 * broadcasts that carry the source URI. onStartCommand runs on the main thread and handles cancel
 * requests at once by setting flags that the worker thread reads. onHandleIntent runs the queued
 * downloads one at a time on the worker thread. During a transfer, a ProgressReporter passed to
 * HttpTransfer.saveToFile counts bytes and broadcasts progress. Its return value hands the cancel
 * flag back to the transfer.
 */
package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * With no EXTRA_FROM_URI this cancels whatever download is current; with a URI it cancels only
     * if that URI is the one being downloaded.
     */
    final static String ACTION_CANCEL = "galnotro.uae.radio.FileDownloader.action.CANCEL";

    /**
     * Each outgoing broadcast uses CATEGORY_DEFAULT and carries EXTRA_FROM_URI so receivers can
     * tell downloads apart.
     */
    final static String BROADCAST_DOWNLOADED = "galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_DOWNLOADING = "galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_PROGRESS = "galnotro.uae.radio.FileDownloader.broadcast.PROGRESS";
    final static String BROADCAST_ERROR = "galnotro.uae.radio.FileDownloader.broadcast.ERROR";
    final static String BROADCAST_CANCELLED = "galnotro.uae.radio.FileDownloader.broadcast.CANCELLED";

    /**
     * These extra keys are shared by incoming commands and outgoing broadcasts.
     */
    final static String EXTRA_FROM_URI = "galnotro.uae.radio.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "galnotro.uae.radio.extra.TO_PATH";
    final static String EXTRA_PROGRESS_BYTES = "galnotro.uae.radio.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "galnotro.uae.radio.extra.TOTAL_BYTES";
    final static String EXTRA_ACCEPT_HEADER = "galnotro.uae.radio.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "galnotro.uae.radio.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_ERROR_MESSAGE = "galnotro.uae.radio.extra.ERROR_MESSAGE";
    final static String EXTRA_AUTOPLAY = "galnotro.uae.radio.extra.AUTOPLAY";
    final static String EXTRA_OVERWRITE = "galnotro.uae.radio.extra.OVERWRITE";

    /**
     * The worker writes this in onHandleIntent and the main thread reads it to match cancel
     * requests, so it is volatile.
     */
    private volatile String sourceUri;
    /**
     * Set on the main thread and checked by the worker after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so the main thread can reach the running transfer's reporter to
     * flag it.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Both flags are raised so that a transfer still running on the worker sees the cancel.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }

        // The parent queues every intent, cancels included, for onHandleIntent, which is why
        // onHandleIntent returns early for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already dealt with in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Assigned before validation so the error broadcast carries whatever URI was given.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        // On IOException downloadFile has already broadcast the error and returns null, so only a
        // non-null result is announced here.
        File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // downloadFile still returns its File after a cancel during the transfer, so this check
        // has to come before the success broadcast.
        if (cancelled) {
            broadcastCancelled(sourceUri);
            return;
        }

        if (file != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(sourceUri, file.getAbsolutePath(), autoPlay);
        }
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock for the transfer and saves the response through
     * HttpTransfer. It returns the target File, or null after broadcasting an IOException.
     */
    private File downloadFile(String fromPath, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromPath == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // Example: toPath "/sdcard/Podcasts" is a directory and the URL ends in "ep1.mp3", so
        // guessFileName gives "ep1.mp3" and the target becomes "/sdcard/Podcasts/ep1.mp3".
        if (toFile.isDirectory()) {
            // Name the file after the source URL when only a target directory is given.
            String filename = URLUtil.guessFileName(fromPath, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // The existing file is returned without any network access, and the caller then broadcasts
        // it as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio on while the transfer runs.
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // When not reference-counted, a single release frees the lock however many times
                // it was acquired; the finally block releases it only if it is held.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            String filename = toFile.getAbsolutePath();
            broadcastDownloading(fromPath, filename);
            // The reporter is published to the field before the transfer starts so a cancel can
            // reach it. The local copy keeps the worker on this instance.
            progressReporter = new ProgressReporter(fromPath);
            ProgressReporter reporter = progressReporter;
            if (fromPath == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpTransfer.openConnection(fromPath, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below and is reported as an error with this message.
                if (unacceptableMimeTypes != null && HttpTransfer.hasContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpTransfer.saveToFile(connection, toFile, reporter);
            }
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromPath, e.getMessage());
            return null;
        }
        finally {
            if (lock != null && lock.isHeld())
                lock.release();
        }
    }

    /**
     * Bridges HttpTransfer callbacks to progress broadcasts for one download.
     */
    private final class ProgressReporter implements HttpTransfer.TransferListener {

        private String fromUri;
        /**
         * Running sum of addBytes calls. It is sent as EXTRA_TOTAL_BYTES, while the reportProgress
         * argument goes out as EXTRA_PROGRESS_BYTES.
         */
        private long downloadedBytes;
        // Set on the main thread and polled by the worker.
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final void addBytes(long byteCount) {
            downloadedBytes += byteCount;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and true is returned to the
            // transfer.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, downloadedBytes);
            return cancelled;
        }
    }

    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
