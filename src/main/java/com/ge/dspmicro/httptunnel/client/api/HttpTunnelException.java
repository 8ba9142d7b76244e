package com.ge.dspmicro.httptunnel.client.api;

/**
 * Unchecked exception raised by the HTTP tunnel client, e.g. for a missing or malformed
 * configuration value.
 */
public class HttpTunnelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the error
	 */
	public HttpTunnelException(String message) {
		super(message);
	}
}
