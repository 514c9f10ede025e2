/*
 * Thread that measures download speed. It requests fileURL plus FILE and counts bytes in 64 KiB
 * reads. The byte count and start time are volatile, so another thread can poll
 * getInstantDownloadRate while the download runs. However the loop ends, finally records the final
 * rate and sets finished.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the test file from a server's directory on its own thread and reports the rate in
 * Mbps: bits received over the seconds since the request. Stops at the end of the file or after
 * MAX_SECONDS, whichever comes first; a failed download ends with the bytes it got.
 */
public class HttpDownloadTest extends Thread {

    static final String FILE = "random4000x4000.jpg";
    private static final int MAX_SECONDS = 15;

    private final String fileURL;
    private volatile long bytes = 0;
    private volatile long startNanos = 0;
    private volatile double finalDownloadRate = 0;
    private volatile boolean finished = false;

    /** fileURL: the server's directory, ending in "/". */
    public HttpDownloadTest(String fileURL) {
        this.fileURL = fileURL;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileURL + FILE).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            startNanos = System.nanoTime();
            // The deadline is checked before each read, so a read that blocks can run past it by
            // up to the 5000 ms read timeout.
            long end = startNanos + MAX_SECONDS * 1_000_000_000L;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; System.nanoTime() < end && (read = in.read(buffer)) != -1; ) {
                    bytes += read;
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The final rate is computed before finished is set, so a poller that sees finished
            // true also reads the final rate.
            finalDownloadRate = getInstantDownloadRate();
            finished = true;
        }
    }

    /** The rate so far in Mbps, 0 before the request. */
    public double getInstantDownloadRate() {
        long start = startNanos;
        // Example: 12,500,000 bytes after 5 s gives 12,500,000 × 8 / 1e6 / 5 = 20 Mbps.
        return start == 0 ? 0 : bytes * 8 / 1e6 / ((System.nanoTime() - start) / 1e9);
    }

    public double getFinalDownloadRate() {
        return finalDownloadRate;
    }

    public boolean isFinished() {
        return finished;
    }
}
