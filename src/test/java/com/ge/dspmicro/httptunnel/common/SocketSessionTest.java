/*
 * Tests a session over a real loopback connection: setup opens a server socket on a free port, has
 * the tunnel open a socket to it, accepts the peer end and runs the session on its own thread. The
 * tunnel's socketClosed callback counts reports so tests can check when and how often a close is
 * reported.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketSessionTest {

	/**
	 * Each socketClosed call adds one.
	 */
	private final AtomicInteger closedReports = new AtomicInteger();
	private final AbstractHttpTunnel tunnel = new AbstractHttpTunnel() {
		@Override
		public void socketClosed(UUID sessionUuid, String deviceId) {
			closedReports.incrementAndGet();
		}

		@Override
		public void logSocketUnknownHostException(String host) {
		}

		@Override
		public void logSocketIOException(int socketPort, String host) {
		}

		@Override
		public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId) {
			return null;
		}
	};
	private ServerSocket serverSocket;
	private Socket peer;
	private SocketSession session;

	@Before
	public void connect() throws Exception {
		// Port 0 takes any free port.
		serverSocket = new ServerSocket(0);
		Socket local = tunnel.openPort(serverSocket.getLocalPort());
		peer = serverSocket.accept();
		session = tunnel.getNewSocketSession(local, "http", UUID.randomUUID(), "device");
		new Thread(session).start();
	}

	@After
	public void close() throws Exception {
		peer.close();
		serverSocket.close();
	}

	/** Reads from the session until the peer's bytes are all there or the close was reported. */
	private byte[] drain(int expected) {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// getData may return null, so it is tried at most 20 times; drain(9) stops as soon as the
		// 9 bytes of "from peer" are read.
		for (int i = 0; i < 20 && read.size() < expected; i++) {
			byte[] data = session.getData();
			if (data != null) {
				read.write(data, 0, data.length);
			}
		}
		return read.toByteArray();
	}

	@Test
	public void relaysBothWaysAndReportsPeerCloseOnceAfterItsData() throws Exception {
		session.writeOut("to peer".getBytes("UTF-8"));
		byte[] received = new byte[7];
		// A read may return fewer bytes than asked, so this loops until all 7 arrive.
		for (int n = 0; n < received.length;) {
			n += peer.getInputStream().read(received, n, received.length - n);
		}
		assertArrayEquals("to peer".getBytes("UTF-8"), received);

		peer.getOutputStream().write("from peer".getBytes("UTF-8"));
		peer.close();
		assertArrayEquals("from peer".getBytes("UTF-8"), drain(9));
		assertEquals("reported before its data was handed out", 0, closedReports.get());

		// Calling twice checks the close is reported once, not once per null.
		assertNull(session.getData());
		assertNull(session.getData());
		assertEquals(1, closedReports.get());
	}

	@Test
	public void staysSilentOnDestroy() throws Exception {
		session.destroy();
		// -1 is end of stream, so destroy closed the local socket.
		assertEquals(-1, peer.getInputStream().read());
		// Gives the session thread time to see the close before checking that nothing was
		// reported.
		Thread.sleep(100);
		assertNull(session.getData());
		assertNull(session.getData());
		assertEquals(0, closedReports.get());
	}

}
