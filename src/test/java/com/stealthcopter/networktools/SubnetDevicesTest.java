package com.stealthcopter.networktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/** The scan's own rules, without the network (addresses of the documentation range 198.51.100.0/24). */
public class SubnetDevicesTest {
    @Test
    public void scansTheOtherHostsOfTheSlash24() {
        List<String> hosts = SubnetDevices.otherHosts("198.51.100.7");
        assertEquals(253, hosts.size());
        assertEquals("198.51.100.1", hosts.get(0));
        assertEquals("198.51.100.254", hosts.get(252));
        assertFalse(hosts.contains("198.51.100.7"));
    }

    @Test
    public void macComesFromTheArpTableAndIncompleteEntriesHaveNone() {
        String arp = "IP address       HW type     Flags       HW address            Mask     Device\n"
                + "198.51.100.10    0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0\n"
                + "198.51.100.1     0x1         0x0         00:00:00:00:00:00     *        wlan0\n";
        assertEquals("aa:bb:cc:dd:ee:01", SubnetDevices.macOf(arp, "198.51.100.10"));
        assertNull(SubnetDevices.macOf(arp, "198.51.100.1"));
        assertNull(SubnetDevices.macOf(arp, "198.51.100.100"));
        assertNull(SubnetDevices.macOf(null, "198.51.100.10"));
    }
}
