// Stand-in for com.stealthcopter.networktools.SubnetDevices (networktools is not served here): a small scanner of
// its own, with the calls the app makes. It takes this device's private IPv4 address, probes the other 253 hosts
// of its /24 for an answer, and reports each one that answers with its host name and, from the kernel's ARP
// table, its MAC address.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SubnetDevices {
	private static final int TIMEOUT_MS = 1000;
	private static final int THREADS = 32;

	/** This device's address on the local network; null when it has none. */
	private final String localIp;

	private SubnetDevices(String localIp) {
		this.localIp = localIp;
	}

	public static SubnetDevices fromLocalAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) continue;
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						return new SubnetDevices(address.getHostAddress());
					}
				}
			}
		} catch (IOException ignored) {
		}
		return new SubnetDevices(null);
	}

	/**
	 * Probes the subnet and returns when every probe has ended: onDeviceFound for each device as it answers (on a
	 * worker thread), then onFinished with all of them in address order (on the calling thread).
	 */
	public SubnetDevices findDevices(OnSubnetDeviceFound listener) {
		// Unlike networktools, whose findDevices starts its own thread and returns at once, this
		// one holds the caller for the whole scan. Its 253 probes, 32 at a time with up to 1 s
		// each, take about 8 s when nothing answers.
		ArrayList<Device> found = new ArrayList<>();
		if (localIp != null) {
			ExecutorService pool = Executors.newFixedThreadPool(THREADS);
			List<Future<Device>> probes = new ArrayList<>();
			for (String ip : otherHosts(localIp)) {
				probes.add(pool.submit(() -> probe(ip, listener)));
			}
			try {
				for (Future<Device> probe : probes) {
					Device device = probe.get();
					if (device != null) found.add(device);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) { // thrown by the listener's onDeviceFound
				throw new RuntimeException(e.getCause());
			}
			pool.shutdownNow();
		}
		listener.onFinished(found);
		return this;
	}

	private static Device probe(String ip, OnSubnetDeviceFound listener) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (!address.isReachable(TIMEOUT_MS)) return null;
			Device device = new Device(ip, address.getCanonicalHostName(), macOf(readArpTable(), ip));
			listener.onDeviceFound(device);
			return device;
		} catch (IOException e) {
			return null;
		}
	}

	/** The kernel's ARP table, or null where it cannot be read (Android 10 and later keep it from apps). */
	private static String readArpTable() {
		StringBuilder table = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			for (String line; (line = reader.readLine()) != null; ) table.append(line).append('\n');
			return table.toString();
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	/** The hosts .1 to .254 of the /24 that holds {@code ip}, less {@code ip} itself. */
	static List<String> otherHosts(String ip) {
		String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
		List<String> hosts = new ArrayList<>();
		for (int i = 1; i <= 254; i++) {
			if (!ip.equals(prefix + i)) hosts.add(prefix + i);
		}
		return hosts;
	}

	/** The MAC address of {@code ip} in the text of /proc/net/arp (IP, HW type, flags, HW address, ...), or null. */
	static String macOf(String arpTable, String ip) {
		if (arpTable == null) return null;
		for (String line : arpTable.split("\n")) {
			String[] columns = line.trim().split("\\s+");
			if (columns.length >= 4 && columns[0].equals(ip) && !columns[3].equals("00:00:00:00:00:00")) {
				return columns[3];
			}
		}
		return null;
	}

	public interface OnSubnetDeviceFound {
		void onDeviceFound(Device device);

		void onFinished(ArrayList<Device> devicesFound);
	}
}
