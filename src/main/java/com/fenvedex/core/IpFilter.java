package com.fenvedex.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The client addresses from which a user may log in, from the 'ip' attribute of a user element:
 * addresses and inclusive ranges ("from-to"), separated by commas or spaces, e.g.
 * "127.0.0.1, 192.168.0.0-192.168.255.255". An empty list accepts every address.
 */
public final class IpFilter {

	/** The text of the list, as configured. */
	final String spec;

	/** Lower and upper bounds of each range (a single address is both). */
	final byte[][] lower;
	final byte[][] upper;

	public IpFilter(XmlNode node, String spec) {
		this.spec = spec;
		// A blank spec gives no ranges, which accepts every address.
		String[] items = spec.trim().isEmpty() ? new String[0] : spec.trim().split("[,\\s]+");
		lower = new byte[items.length][];
		upper = new byte[items.length][];
		for (int i = 0; i < items.length; i++) {
			int dash = items[i].indexOf('-');
			// An item is split at its first dash; a single address is both bounds.
			lower[i] = parse(node, dash < 0 ? items[i] : items[i].substring(0, dash));
			upper[i] = dash < 0 ? lower[i] : parse(node, items[i].substring(dash + 1));
			// A range mixing IPv4 and IPv6 bounds is rejected, and so is one whose lower bound is
			// above its upper bound.
			if (upper[i].length != lower[i].length || compare(lower[i], upper[i]) > 0) {
				throw Messages.CONFIGURATION_ERROR.create("Invalid address range '" + items[i] + "' in "
					+ node.describeLocation());
			}
		}
	}

	static byte[] parse(XmlNode node, String address) {
		try {
			// A host name is resolved here, once, when the configuration is read.
			return InetAddress.getByName(address.trim()).getAddress();
		} catch (UnknownHostException e) {
			throw Messages.CONFIGURATION_ERROR.create("Invalid address '" + address + "' in "
				+ node.describeLocation());
		}
	}

	/**
	 * Compares two addresses of the same length as unsigned numbers.
	 */
	static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			// Masking reads the bytes as unsigned, so 200 sorts above 10 rather than below it.
			int d = (a[i] & 0xFF) - (b[i] & 0xFF);
			if (d != 0) return d;
		}
		return 0;
	}

	/**
	 * Tells whether a client address (4 bytes for IPv4, 16 for IPv6) is in one of the ranges.
	 */
	public boolean accepts(byte[] address) {
		if (lower.length == 0) return true;
		for (int i = 0; i < lower.length; i++) {
			// An address of another length never matches, so an IPv4 client falls outside every
			// IPv6 range.
			if (address.length == lower[i].length && compare(lower[i], address) <= 0
					&& compare(address, upper[i]) <= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return spec;
	}
}
