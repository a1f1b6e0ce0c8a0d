/*
 * Tests NetworkReachability against the Velobox host from velobox.ip, a local HTTP server
 * answering a fixed status, and a loopback socket opened and then closed.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import melvavo.utils.NetworkReachability.ReachabilityResult;

class NetworkReachabilityTest {

	private static final String VELOBOX_IP = System.getProperty("velobox.ip");

	@Test
	void checkVeloboxOnStandInUnusedAddressAndLoopback() {
		assumeTrue(VELOBOX_IP != null, "velobox.ip not set: the Velobox stand-in is not up");

		ReachabilityResult standIn = NetworkReachability.checkVelobox(VELOBOX_IP);
		assertTrue(standIn.isNetworkPlausible());
		assertTrue(standIn.isReachable());
		assertEquals("Erreichbar", standIn.getMessage());

		String unused = VELOBOX_IP.substring(0, VELOBOX_IP.lastIndexOf('.') + 1) + "250";
		ReachabilityResult silent = NetworkReachability.checkVelobox(unused);
		assertTrue(silent.isNetworkPlausible());
		assertFalse(silent.isReachable());
		assertEquals("IP plausibel, aber Velobox antwortet nicht", silent.getMessage());

		// Loopback is expected to fit no local adapter's network.
		ReachabilityResult loopback = NetworkReachability.checkVelobox("127.0.0.1");
		assertFalse(loopback.isNetworkPlausible());
		assertFalse(loopback.isReachable());
		assertEquals("IP passt zu keinem lokalen Netzwerkadapter", loopback.getMessage());
	}

	@Test
	void httpCountsAnswersBelow500() throws Exception {
		// Codes on each side of the 500 boundary: 404 must count as reachable, 500 must not.
		assertTrue(httpReachableWhenAnswering(404));
		assertFalse(httpReachableWhenAnswering(500));
	}

	private static boolean httpReachableWhenAnswering(int code) throws Exception {
		// Port 0 lets the system pick a free port, read back for the host:port string passed to
		// isHttpReachable.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Length -1 sends the status with no body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		try {
			return NetworkReachability.isHttpReachable("127.0.0.1:" + server.getAddress().getPort(), 2000);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void tcpPortOpenOnlyWhileListening() throws Exception {
		int port;
		// Backlog of 1 on loopback; once the try closes the socket, the same port must read as
		// closed.
		try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = listening.getLocalPort();
			assertTrue(NetworkReachability.isTcpPortOpen("127.0.0.1", port, 2000));
		}
		assertFalse(NetworkReachability.isTcpPortOpen("127.0.0.1", port, 2000));
	}
}
