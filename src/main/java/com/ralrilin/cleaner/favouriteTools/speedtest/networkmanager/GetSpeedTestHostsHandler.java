/*
 * Thread that downloads the server list and parses it with a pull parser. It fills two maps keyed
 * by each server's position and records the device's own coordinates. A caller starts the thread,
 * polls isFinished, and then reads results through the getters. finished is volatile and written
 * after the maps, so a caller that sees it true also sees the maps' contents. A read or parse
 * error is logged and leaves finished false, along with any rows read before the error.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the speed-test server table on its own thread. The list's address is the system property
 * "speedtest.servers"; unset, it is a list served on this device. The list is XML: one
 * client element with this device's lat and lon, and one server element per test server with
 * url (its upload address, e.g. "http://host:8080/speedtest/upload.php"), lat, lon, name, country,
 * cc, sponsor and host ("host:8080").
 */
public class GetSpeedTestHostsHandler extends Thread {

    static final String SERVERS_PROPERTY = "speedtest.servers";
    static final String DEFAULT_SERVERS = "http://127.0.0.1:8080/speedtest/servers.xml";

    /**
     * Rows in list order from 0: mapKey holds a server's url; mapValue its lat, lon, name,
     * country, cc, sponsor and host, in that order.
     */
    HashMap<Integer, String> mapKey = new HashMap<>();
    HashMap<Integer, List<String>> mapValue = new HashMap<>();
    double selfLat = 0.0;
    double selfLon = 0.0;
    /**
     * Set only once the whole list is read; a list that cannot be read leaves it false.
     */
    private volatile boolean finished = false;

    @Override
    public void run() {
        String address = System.getProperty(SERVERS_PROPERTY, DEFAULT_SERVERS);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connect and read timeouts of 5000 ms each limit how long a silent server can hold
            // the thread before the catch below ends it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the XML declaration.
                parser.setInput(in, null);
                int index = 0;
                // Only start tags matter; text, end tags and other events are skipped until
                // END_DOCUMENT.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("client".equals(parser.getName())) {
                        // A client element without lat or lon makes parseDouble throw, and that
                        // ends the whole read in the catch.
                        selfLat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        selfLon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    } else if ("server".equals(parser.getName())) {
                        // Missing attributes are stored as null, not rejected. index counts only
                        // server elements, so a list with two servers gives keys 0 and 1.
                        mapKey.put(index, parser.getAttributeValue(null, "url"));
                        mapValue.put(index, Arrays.asList(
                                parser.getAttributeValue(null, "lat"),
                                parser.getAttributeValue(null, "lon"),
                                parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "country"),
                                parser.getAttributeValue(null, "cc"),
                                parser.getAttributeValue(null, "sponsor"),
                                parser.getAttributeValue(null, "host")));
                        index++;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Reached only when parsing reached END_DOCUMENT and the stream closed without error.
            finished = true;
        } catch (Exception e) {
            Log.d("LOGI", "server list " + address + " unreadable: " + e);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, String> getMapKey() {
        return mapKey;
    }

    public HashMap<Integer, List<String>> getMapValue() {
        return mapValue;
    }

    public double getSelfLat() {
        return selfLat;
    }

    public double getSelfLon() {
        return selfLon;
    }
}
