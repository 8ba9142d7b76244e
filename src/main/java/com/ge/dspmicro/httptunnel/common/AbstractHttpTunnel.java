package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a tunnel end: opens the local sockets and server sockets that tunnel sessions use.
 */
public abstract class AbstractHttpTunnel {

	/** The host whose ports the sessions open: this machine. */
	private static final String LOCAL_HOST = "localhost";

	/** Server socket sessions by protocol name. */
	protected Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<String, ServerSocketSession>();

	/**
	 * @param port a port of this machine
	 * @return a socket connected to it, or null when it cannot be opened
	 */
	public Socket openPort(int port) {
		try {
			return new Socket(LOCAL_HOST, port);
		} catch (UnknownHostException e) {
			logSocketUnknownHostException(LOCAL_HOST);
		} catch (IOException e) {
			logSocketIOException(port, LOCAL_HOST);
		}
		return null;
	}

	/**
	 * @param socket the local connection
	 * @param tunnelingProtocol its protocol
	 * @param sessionUuid the session's UUID
	 * @param deviceId this device
	 * @return a socket session of this tunnel
	 */
	public SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId) {
		return new SocketSession(socket, tunnelingProtocol, sessionUuid, this, deviceId);
	}

	/**
	 * @param port the port to listen on
	 * @return the server socket
	 * @throws IOException when the port cannot be opened
	 */
	public ServerSocket openServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}

	/**
	 * Starts accepting connections on the server socket.
	 * @param serverSocket the open server socket
	 * @param tunnelingProtocol its protocol
	 * @param deviceId this device
	 * @return the running server socket session
	 */
	public ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, String deviceId) {
		ServerSocketSession session = new ServerSocketSession(serverSocket, tunnelingProtocol, this, deviceId);
		new Thread(session).start();
		return session;
	}

	/**
	 * Removes a protocol's server socket session and closes its server socket.
	 * @param sessions the server socket sessions by protocol name
	 * @param tunnelingProtocol the protocol name
	 */
	public void removeServerSocketSession(Map<String, ServerSocketSession> sessions, String tunnelingProtocol) {
		ServerSocketSession session = sessions.remove(tunnelingProtocol);
		if (session != null) {
			session.close();
		}
	}

	/**
	 * Called once when the local peer of a socket session closed its connection.
	 * @param sessionUuid the session
	 * @param deviceId this device
	 */
	public abstract void socketClosed(UUID sessionUuid, String deviceId);

	/**
	 * @param host the host that could not be resolved
	 */
	public abstract void logSocketUnknownHostException(String host);

	/**
	 * @param socketPort the port that could not be opened
	 * @param host its host
	 */
	public abstract void logSocketIOException(int socketPort, String host);

	/**
	 * Hook for a connection accepted by a server socket session.
	 * @param socket the accepted connection
	 * @param tunnelingProtocol its protocol
	 * @param deviceId this device
	 * @return the UUID of the session made for it
	 */
	public abstract UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId);
}
