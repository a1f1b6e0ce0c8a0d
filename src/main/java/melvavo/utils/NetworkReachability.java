/*
 * Decides whether an IPv4 address is worth contacting and then probes it. An address counts as
 * plausible only if it lies inside a subnet of one of the machine's up, non-loopback, non-virtual
 * interfaces; the check masks 32-bit addresses held in longs. checkVelobox chains the steps: the
 * plausibility check first, then HEAD requests to three paths, then a bare TCP connect to port 80.
 * It returns both flags and a message for the first stage that settles the result.
 */
package melvavo.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkReachability {

	private NetworkReachability() {
	}

	public static final class ReachabilityResult {

		/**
		 * checkVelobox never sets reachable to true unless this is also true.
		 */
		private final boolean networkPlausible;
		private final boolean reachable;
		private final String message;

		public ReachabilityResult(boolean networkPlausible, boolean reachable, String message) {
			this.networkPlausible = networkPlausible;
			this.reachable = reachable;
			this.message = message;
		}

		public boolean isNetworkPlausible() {
			return networkPlausible;
		}

		public boolean isReachable() {
			return reachable;
		}

		public String getMessage() {
			return message;
		}
	}

	public static final class LocalSubnet {

		private final String interfaceName;
		private final String displayName;
		private final String localIp;
		private final short prefixLength;
		private final long network;
		private final long mask;

		public LocalSubnet(String interfaceName, String displayName, String localIp,
				short prefixLength, long network, long mask) {
			this.interfaceName = interfaceName;
			this.displayName = displayName;
			this.localIp = localIp;
			this.prefixLength = prefixLength;
			this.network = network;
			this.mask = mask;
		}

		public boolean contains(long targetIp) {
			return (targetIp & mask) == network;
		}

		public String getInterfaceName() {
			return interfaceName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getLocalIp() {
			return localIp;
		}

		public short getPrefixLength() {
			return prefixLength;
		}

		@Override
		public String toString() {
			return displayName + " / " + interfaceName + " / " + localIp + "/" + prefixLength;
		}
	}

	public static boolean isPlausibleLocalAddress(String ip) {
		try {
			// getByName also accepts host names, which may trigger a DNS lookup; any exception
			// yields false.
			InetAddress target = InetAddress.getByName(ip);

			// IPv6 targets are rejected because only IPv4 subnets are collected.
			if (!(target instanceof Inet4Address)) {
				return false;
			}

			if (target.isLoopbackAddress() || target.isMulticastAddress() || target.isAnyLocalAddress()) {
				return false;
			}

			List<LocalSubnet> localSubnets = getLocalIPv4Subnets();
			long targetIp = ipv4ToLong((Inet4Address) target);

			for (LocalSubnet subnet : localSubnets) {
				if (subnet.contains(targetIp)) {
					return true;
				}
			}

			return false;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Tries the URLs in order and stops at the first that answers, so a silent host costs up to
	 * three connect-plus-read timeouts.
	 */
	public static boolean isHttpReachable(String ip, int timeoutMs) {
		String[] urls = {
			"http://" + ip + "/",
			"http://" + ip + "/production/login.tcl",
			"http://" + ip + "/index.html"
		};

		for (String url : urls) {
			if (isUrlReachable(url, timeoutMs)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isTcpPortOpen(String ip, int port, int timeoutMs) {
		try (Socket socket = new Socket()) {
			// A completed TCP handshake alone counts; nothing is sent over the socket.
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static ReachabilityResult checkVelobox(String ip) {
		boolean plausible = isPlausibleLocalAddress(ip);

		if (!plausible) {
			return new ReachabilityResult(
					false,
					false,
					"IP passt zu keinem lokalen Netzwerkadapter"
			);
		}

		boolean http = isHttpReachable(ip, 1200);

		if (http) {
			return new ReachabilityResult(
					true,
					true,
					"Erreichbar"
			);
		}

		// Fallback for a host that accepts connections but gives no usable HEAD response.
		boolean tcp80 = isTcpPortOpen(ip, 80, 800);

		if (tcp80) {
			return new ReachabilityResult(
					true,
					true,
					"TCP Port 80 erreichbar"
			);
		}

		return new ReachabilityResult(
				true,
				false,
				"IP plausibel, aber Velobox antwortet nicht"
		);
	}

	private static boolean isUrlReachable(String url, int timeoutMs) {
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod("HEAD");
			// Redirects are not followed, so a 3xx response counts as reachable on its own.
			conn.setInstanceFollowRedirects(false);

			int code = conn.getResponseCode();

			// Any status from 200 to 499 counts, so a 401 or 404 still shows that a web server
			// answered; 5xx responses and exceptions do not.
			return code >= 200 && code < 500;

		} catch (Exception ex) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static List<LocalSubnet> getLocalIPv4Subnets() {
		List<LocalSubnet> result = new ArrayList<>();

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();

				if (!ni.isUp()) {
					continue;
				}

				if (ni.isLoopback()) {
					continue;
				}

				if (ni.isVirtual()) {
					continue;
				}

				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					InetAddress address = ia.getAddress();

					if (!(address instanceof Inet4Address ipv4)) {
						continue;
					}

					short prefixLength = ia.getNetworkPrefixLength();

					// Out-of-range prefixes would break the shift in prefixToMask, so they are
					// skipped.
					if (prefixLength < 0 || prefixLength > 32) {
						continue;
					}

					long ip = ipv4ToLong(ipv4);
					long mask = prefixToMask(prefixLength);
					long network = ip & mask;

					result.add(new LocalSubnet(
							ni.getName(),
							ni.getDisplayName(),
							ipv4.getHostAddress(),
							prefixLength,
							network,
							mask
					));
				}
			}

		} catch (Exception e) {
			// An exception ends the scan and returns the subnets gathered so far, possibly none,
			// in which case every address is judged implausible.
			e.printStackTrace();
		}

		return result;
	}

	private static long ipv4ToLong(Inet4Address address) {
		byte[] bytes = address.getAddress();

		return ((bytes[0] & 0xFFL) << 24)
				| ((bytes[1] & 0xFFL) << 16)
				| ((bytes[2] & 0xFFL) << 8)
				| (bytes[3] & 0xFFL);
	}

	private static long prefixToMask(short prefixLength) {
		// Prefix 0 gives an all-zero mask, which matches every address.
		if (prefixLength == 0) {
			return 0L;
		}

		// For prefix 24, shifting 0xFFFFFFFF left by 8 and keeping the low 32 bits gives
		// 0xFFFFFF00.
		return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
	}
}
