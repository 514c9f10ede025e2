// Stand-in for com.stealthcopter.networktools.subnet.Device (networktools is not served here): one device that
// answered on the local subnet, with the fields the app reads.
package com.stealthcopter.networktools.subnet;

public class Device {
	public final String ip;
	public final String hostname;
	/** Null when the ARP table is not readable or holds no entry for the device. */
	public final String mac;

	public Device(String ip, String hostname, String mac) {
		this.ip = ip;
		this.hostname = hostname;
		this.mac = mac;
	}
}
