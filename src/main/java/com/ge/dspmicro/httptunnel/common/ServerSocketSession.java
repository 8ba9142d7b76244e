package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Accepts the local connections of a server socket tunnel protocol and hands each to the tunnel.
 */
public class ServerSocketSession implements Runnable {

	private final ServerSocket serverSocket;
	private final String tunnelingProtocol;
	private final AbstractHttpTunnel tunnel;
	private final String deviceId;

	/**
	 * @param serverSocket the open server socket
	 * @param tunnelingProtocol its protocol
	 * @param tunnel the tunnel given each connection
	 * @param deviceId this device
	 */
	public ServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId) {
		this.serverSocket = serverSocket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.tunnel = tunnel;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				tunnel.newServerSocketConnection(serverSocket.accept(), tunnelingProtocol, deviceId);
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Closes the server socket, which ends the accepting thread.
	 */
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
