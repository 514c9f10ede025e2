/*
 * Thread that measures upload speed by sending one random 64 KiB block repeatedly in a chunked
 * POST to fileURL plus TARGET. The byte count and start time are volatile, so another thread can
 * poll getInstantUploadRate during sending. The final rate is taken only after a 2xx response, so
 * its time includes the wait for the server's answer.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Posts SIZE bytes of random data to the upload script in a server's directory on its own thread
 * and reports the rate in Mbps: bits sent over the seconds until the server answered. Sending
 * stops early after MAX_SECONDS; a failed upload ends with rate 0.
 */
public class HttpUploadTest extends Thread {

    static final String TARGET = "upload.php";
    static final int SIZE = 4 * 1024 * 1024;
    private static final int MAX_SECONDS = 15;

    private final String fileURL;
    private volatile long bytes = 0;
    private volatile long startNanos = 0;
    private volatile double finalUploadRate = 0;
    private volatile boolean finished = false;

    /** fileURL: the server's directory, ending in "/". */
    public HttpUploadTest(String fileURL) {
        this.fileURL = fileURL;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileURL + TARGET).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] block = new byte[64 * 1024];
            // The block is filled once and sent repeatedly, so SIZE bytes need only 64 KiB of
            // memory.
            new Random().nextBytes(block);
            // Chunked, so the body goes out as it is written and may end early.
            connection.setChunkedStreamingMode(block.length);
            startNanos = System.nanoTime();
            long end = startNanos + MAX_SECONDS * 1_000_000_000L;
            try (OutputStream out = connection.getOutputStream()) {
                // SIZE is a whole number of blocks, so a full run sends exactly 64 blocks; the
                // deadline check can stop it sooner.
                while (bytes < SIZE && System.nanoTime() < end) {
                    out.write(block);
                    bytes += block.length;
                }
            }
            // Integer division keeps only codes 200 to 299, and any other code leaves
            // finalUploadRate at 0. getResponseCode waits for the reply, so that wait is part of
            // the measured time.
            if (connection.getResponseCode() / 100 == 2) {
                finalUploadRate = getInstantUploadRate();
            }
        } catch (IOException ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            finished = true;
        }
    }

    /** The rate so far in Mbps, 0 before sending starts. */
    public double getInstantUploadRate() {
        long start = startNanos;
        // Example: 4,194,304 bytes over 2 s gives 4,194,304 × 8 / 1e6 / 2 ≈ 16.8 Mbps.
        return start == 0 ? 0 : bytes * 8 / 1e6 / ((System.nanoTime() - start) / 1e9);
    }

    public double getFinalUploadRate() {
        return finalUploadRate;
    }

    public boolean isFinished() {
        return finished;
    }
}
