package com.ge.dspmicro.httptunnel.common;

/**
 * The requests of the tunnel protocol, sent in the ConnectionRequest header, and the orders the
 * server answers a listen request with, sent in the ServerResponse header.
 */
public enum RequestType {
	CREATE_DEVICE_SESSION, DESTROY_DEVICE_SESSION, SERVER_CONFIG_INIT, SERVER_CONFIG_CLOSE, DEVICE_LISTEN,
	INIT_SESSION, CLOSE_SESSION, DEVICE_SEND_DATA, DEVICE_RECEIVE_DATA;

	/**
	 * @param headerValue a header value made by {@link #toString()}
	 * @return the request type of that header value
	 */
	public static RequestType getConnectionRequest(String headerValue) {
		return valueOf(headerValue);
	}
}
