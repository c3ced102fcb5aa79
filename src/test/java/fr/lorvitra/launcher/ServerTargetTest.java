/*
 * Tests ServerTarget.pick, which returns host and port as two strings. It picks the first address
 * that answers among serverAddress and serverFallback, else the parsed serverAddress, else
 * localhost:25565.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerTargetTest {

	@Test
	void premierServeurJoignableSinonLePremier() throws Exception {
		Manifest m = new Manifest();
		m.serverAddress = "127.0.0.1:1";
		// A listening socket on a free loopback port. It is the only fallback that accepts
		// connections, so pick must choose it over ports 1 and 2.
		try (ServerSocket up = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			m.serverFallback = List.of("127.0.0.1:2", "127.0.0.1:" + up.getLocalPort());
			assertArrayEquals(new String[] {"127.0.0.1", String.valueOf(up.getLocalPort())}, ServerTarget.pick(m));
		}
		m.serverFallback = List.of("127.0.0.1");
		// The socket is closed now and nothing answers, so pick falls back to serverAddress split
		// at the colon.
		assertArrayEquals(new String[] {"127.0.0.1", "1"}, ServerTarget.pick(m));
		m.serverAddress = "";
		m.serverFallback = List.of();
		assertArrayEquals(new String[] {"localhost", "25565"}, ServerTarget.pick(m));
	}
}
