/*
 * Runs a ServerListener against a port that refuses connections, so every listen request fails,
 * and checks that the server inactive time it reports grows past one second.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

public class ServerListenerTest {

	@Test
	public void inactiveTimeGrowsOverConsecutiveFailures() throws Exception {
		final int closedPort;
		// Binding port 0 takes a free port; closing it at once leaves a port that refuses
		// connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpTunnelClientImpl client = new HttpTunnelClientImpl() {
			@Override
			public String getListenURI() {
				return "http://localhost:" + closedPort + "/";
			}

			@Override
			public CloseableHttpClient getHttpClient() {
				return httpClient;
			}
		};
		ServerListener listener = new ServerListener(client, "device");
		// A short wait period, so that several periods pass within the test.
		listener.sessionWaitMillis = 50;
		// More than four wait periods pass before the first failure
		Thread.sleep(300L);
		listener.start();

		long deadline = System.currentTimeMillis() + 10000L;
		// Polls every 50 ms until the inactive time passes one second or ten seconds have gone by.
		while (listener.getServerInactiveTime() <= 1000L && System.currentTimeMillis() < deadline) {
			Thread.sleep(50L);
		}
		listener.stopListening();
		assertTrue("inactive " + listener.getServerInactiveTime(), listener.getServerInactiveTime() > 1000L);
		httpClient.close();
	}
}
