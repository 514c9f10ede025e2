/*
 * Thread that times count TCP connects to one resolved address. It exposes the latest time and the
 * running average, in milliseconds, through volatile fields that can be polled. An error before
 * the loop ends the thread with both values at 0, and finished is set in every case.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Measures the round trip to a host on its own thread, count times in a row. Apps may not send
 * ICMP echoes, so one round trip is the time to open a TCP connection to the host: to the port in
 * "host:port", else to port 80. Rounds that fail are left out of the average.
 */
public class PingTest extends Thread {

    private static final int TIMEOUT_MS = 3000;

    private final String host;
    private final int count;
    private volatile double instantRtt = 0;
    private volatile double avgRtt = 0;
    private volatile boolean finished = false;

    public PingTest(String host, int count) {
        this.host = host;
        this.count = count;
    }

    @Override
    public void run() {
        try {
            int colon = host.lastIndexOf(':');
            String name = colon < 0 ? host : host.substring(0, colon);
            // Example: "host:8080" gives name "host" and port 8080. A non-numeric port throws
            // NumberFormatException, and no round is made.
            int port = colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1));
            // Resolved once, so the name lookup is not timed.
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(name), port);
            double sum = 0;
            int done = 0;
            for (int i = 0; i < count; i++) {
                // Each round uses a new socket, closed by try-with-resources, so every round times
                // a full connect.
                try (Socket socket = new Socket()) {
                    long start = System.nanoTime();
                    socket.connect(address, TIMEOUT_MS);
                    // Nanoseconds divided by 1e6 give milliseconds, so 23,400,000 ns is 23.4 ms.
                    instantRtt = (System.nanoTime() - start) / 1e6;
                    sum += instantRtt;
                    done++;
                    // Failed rounds are not counted: rounds of 20 ms and 30 ms plus one failure
                    // average 25 ms, not about 16.7 ms.
                    avgRtt = sum / done;
                } catch (IOException ignored) {
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        } finally {
            finished = true;
        }
    }

    /** The last round trip in ms, 0 before the first. */
    public double getInstantRtt() {
        return instantRtt;
    }

    /** The mean round trip in ms, 0 when none succeeded. */
    public double getAvgRtt() {
        return avgRtt;
    }

    public boolean isFinished() {
        return finished;
    }
}
