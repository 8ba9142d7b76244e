package com.ge.dspmicro.httptunnel.common;

/**
 * The role of a tunnel protocol's local socket: a socket that connects to a local port, or a server
 * socket that accepts local connections.
 */
public enum SocketType {
	SOCKET("Socket"), SERVER_SOCKET("ServerSocket");

	private final String role;

	private SocketType(String role) {
		this.role = role;
	}

	/**
	 * @param role "Socket" or "ServerSocket"
	 * @return the socket type of that role, or null for another
	 */
	public static SocketType getSocketType(String role) {
		for (SocketType type : values()) {
			if (type.role.equals(role)) {
				return type;
			}
		}
		return null;
	}
}
