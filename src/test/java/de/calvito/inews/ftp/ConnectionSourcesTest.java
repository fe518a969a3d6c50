/*
 * Tests the three connection sources against a StandInStoryServer that is started fresh for each
 * test over an empty temporary folder. It covers FtpServer's login and reachability states,
 * IdleConnectionManager's reuse of returned connections, and MirrorFtpServer's failover,
 * connection limit and joined errors.
 */
package de.calvito.inews.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.calvito.inews.stub.StandInStoryServer;

public class ConnectionSourcesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInStoryServer standIn;

	@Before
	public void startStandIn() throws IOException {
		standIn = new StandInStoryServer(0, folder.getRoot(), "news", "secret");
	}

	@After
	public void stopStandIn() throws Exception {
		standIn.stop();
	}

	private FtpServer server(int port, String password) {
		return new FtpServer("localhost", port, "news", password);
	}

	/**
	 * Binds a free port and closes it at once, so a later connect to that port is most likely
	 * refused.
	 */
	private static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void ftpServerLogsInRefusesAWrongPasswordAndReportsAnUnreachableServer() throws Exception {
		FtpServer server = server(standIn.getPort(), "secret");
		FtpConnection c = server.getConnection();
		assertTrue(c.isConnected());
		assertEquals(1, server.getServerState());
		server.closeConnection(c);
		assertFalse(c.isConnected());

		try {
			// The server answers 530 to a wrong password, so FtpServer finds the connection still
			// open and rethrows the IOException, whose message starts with that reply.
			server(standIn.getPort(), "wrong").getConnection();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
		}

		standIn.stop();
		try {
			// With the port closed, the connect fails before any reply, so FtpServer sets state 0
			// and throws ServerException instead.
			server.getConnection();
			fail();
		} catch (ServerException e) {
			assertEquals(0, e.getServerState());
			assertEquals(0, server.getServerState());
		}
	}

	@Test
	public void idleConnectionManagerReusesReturnedConnectionsButClosesKeepOpenOnes() throws Exception {
		IdleConnectionManager pool = new IdleConnectionManager(server(standIn.getPort(), "secret"));
		FtpConnection c = pool.getConnection();
		pool.closeConnection(c);
		// Returning a connection is expected to leave a daemon thread named after
		// IdleConnectionManager running.
		boolean daemonTimer = false;
		for (Thread t : Thread.getAllStackTraces().keySet())
			daemonTimer |= t.getName().equals(IdleConnectionManager.class.getName()) && t.isDaemon();
		assertTrue(daemonTimer);
		assertSame(c, pool.getConnection());

		c.setKeepOpen(true);
		pool.closeConnection(c);
		assertFalse(c.isConnected());
		assertNotSame(c, pool.getConnection());
	}

	@Test
	public void mirrorUsesTheLiveSourceJoinsErrorsAndKeepsItsLimit() throws Exception {
		int dead = deadPort();
		MirrorFtpServer mirror = new MirrorFtpServer("mirror",
				Arrays.asList(server(dead, "secret"), server(standIn.getPort(), "secret")));
		FtpConnection c = mirror.getConnection();
		// The first source's port refuses connections, so the mirror is expected to fall through
		// to the second.
		assertEquals(standIn.getPort(), c.getRemotePort());

		mirror.setMaxConnections(1);
		try {
			mirror.getConnection();
			fail();
		} catch (ConnectionCountException expected) {
		}
		mirror.closeConnection(c);

		int dead2 = deadPort();
		MirrorFtpServer deadMirror = new MirrorFtpServer("dead", Arrays.asList(server(dead, "secret"), server(dead2, "secret")));
		try {
			deadMirror.getConnection();
			fail();
		} catch (ServerException e) {
			assertEquals(0, e.getServerState());
			// FtpServer's message holds host:port followed by a space, so finding both ports shows
			// that the mirror joined both sources' errors.
			assertTrue(e.getMessage(), e.getMessage().contains(":" + dead + " ") && e.getMessage().contains(":" + dead2 + " "));
		}

		try {
			// Port 70000 is above 65535, and the IllegalArgumentException must come out of
			// getConnection rather than being turned into a ServerException.
			new MirrorFtpServer("bad port", Arrays.asList(server(70000, "secret"))).getConnection();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

}
