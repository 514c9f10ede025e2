/*
 * Runs a local HTTP server as a JUnit rule for speed-test tests. before() binds it to a free
 * loopback port, serves a three-server list plus download and upload endpoints, and points
 * GetSpeedTestHostsHandler.SERVERS_PROPERTY at the list; after() clears the property and stops the
 * server. Handlers run on the server's own threads and report through the downloads counter and
 * the uploaded byte total. Tests read those values once await has seen their condition hold.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * A speed-test server on 127.0.0.1 for the length of a test, with the "speedtest.servers" setting
 * pointed at its list: three servers, all served by it, of which Potsdam is the closest to the
 * device (Berlin).
 */
public class LocalSpeedServer extends ExternalResource {
    /**
     * Mirrors HttpUploadTest.SIZE so a test can compare uploaded with the amount one upload test
     * sends.
     */
    public static final long UPLOAD_SIZE = HttpUploadTest.SIZE;
    public final AtomicInteger downloads = new AtomicInteger();
    public final AtomicLong uploaded = new AtomicLong();
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port; the host string is built only after binding, so
        // the list and the property carry the real port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // The three %s slots take latitude, longitude and name, in that order, and every entry
        // points at this same server.
        String row = "<server url=\"http://" + host + "/speedtest/upload.php\" lat=\"%s\" lon=\"%s\" name=\"%s\""
                + " country=\"DE\" cc=\"DE\" sponsor=\"Test\" id=\"1\" host=\"" + host + "\"/>";
        // Paris is about 880 km from Berlin, Potsdam 27 km
        byte[] list = ("<settings><client ip=\"127.0.0.1\" lat=\"52.52\" lon=\"13.405\"/><servers>"
                + String.format(row, "48.8566", "2.3522", "Paris")
                + String.format(row, "52.3906", "13.0645", "Potsdam")
                + String.format(row, "-33.87", "151.21", "Sydney")
                + "</servers></settings>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/speedtest/servers.xml", ex -> {
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        server.createContext("/speedtest/" + HttpDownloadTest.FILE, ex -> {
            downloads.incrementAndGet();
            // Each request is counted and answered with exactly 2,000,000 zero bytes.
            ex.sendResponseHeaders(200, 2_000_000);
            ex.getResponseBody().write(new byte[2_000_000]);
            ex.close();
        });
        server.createContext("/speedtest/" + HttpUploadTest.TARGET, ex -> {
            try (InputStream in = ex.getRequestBody()) {
                // Drains the whole request body in 64 KiB reads, adding each read count, so
                // uploaded ends as the total number of bytes received.
                for (int n; (n = in.read(new byte[65536])) != -1; ) uploaded.addAndGet(n);
            }
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // Set only after start, so the first lookup of the list finds a running server.
        System.setProperty(GetSpeedTestHostsHandler.SERVERS_PROPERTY, "http://" + host + "/speedtest/servers.xml");
    }

    @Override
    protected void after() {
        // Cleared before stopping, so no later test sees a URL for a closed port.
        System.clearProperty(GetSpeedTestHostsHandler.SERVERS_PROPERTY);
        server.stop(0);
    }

    /** Lets worker threads and the main looper run until done holds (30 s at most). */
    public static void await(BooleanSupplier done) {
        // Each pass idles the Robolectric main looper, then yields to worker threads. The loop
        // ends when done holds or 30 s pass, and the assertion below fails the test on timeout.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }
}
