/*
 * Turns a table of string properties into checked tunnel-protocol settings. The constructor reads
 * the protocol name, port and role under keys built from the service PID, and hands each one to a
 * private setter. Each setter either stores a parsed value or throws HttpTunnelException. The
 * setters run in the order protocol, port, type, so a missing protocol is reported before any port
 * problem, and a throw leaves no half-built object with the caller.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.common.SocketType;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientTunnelProtocolConfig {

	/**
	 * Each key is the service PID plus a suffix, so the port is read from
	 * "com.ge.dspmicro.httptunnel.client.protocol.port". The service's metatype uses these same
	 * constants as ids, so the two must change together.
	 */
	public static final String PROPKEY_PROTOCOL = ClientTunnelProtocolService.SERVICE_PID + ".name";
	public static final String PROPKEY_SOCKET_PORT = ClientTunnelProtocolService.SERVICE_PID + ".port";
	public static final String PROPKEY_SOCKET_TYPE = ClientTunnelProtocolService.SERVICE_PID + ".role";

	private static Logger _logger = LoggerFactory.getLogger(ClientTunnelProtocolConfig.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	private String protocol;
	private int socketPort;
	private SocketType socketType;

	public ClientTunnelProtocolConfig(Hashtable<String, String> configs) {
		
		this.setProtocol(configs.get(PROPKEY_PROTOCOL));
		this.setSocketPort(configs.get(PROPKEY_SOCKET_PORT));
		this.setSocketType(configs.get(PROPKEY_SOCKET_TYPE));
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	private void setSocketType(String socketType) {
		
		// The configured role is ignored; the socket type is always "Socket"
		this.socketType = SocketType.getSocketType("Socket");
	}

	private void setSocketPort(String socketPort) {

		// Null and empty both mean the port is not configured, and that is a hard error here.
		if ((socketPort == null) || (socketPort.length() == 0)) {
			String errMsg = _resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_SOCKET_PORT);
			throw new HttpTunnelException(errMsg);
		}

		try {
			this.socketPort = Integer.parseInt(socketPort);
		}
		catch (NumberFormatException e) {
			// A value that is not a number, such as "22a", is reported through HttpTunnelException
			// instead of letting NumberFormatException escape.
			String errMsg = _resources.getString("ClientTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT);
			throw new HttpTunnelException(errMsg);
		}

		// Check to make sure we are in our valid port range
		if (this.socketPort > 65535) {
			String errMsg = _resources.getString("ClientTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT);
			throw new HttpTunnelException(errMsg);
		}

		// Ports below 1024, such as 22, are kept but logged as a warning, since binding them
		// usually needs elevated rights.
		if (this.socketPort < 1024) {
			String warnMsg = _resources.getString("ClientTunnelProtocolConfig.privileged.port", this.socketPort);
			_logger.warn(warnMsg);
		}
	}

	private void setProtocol(String protocol) {

		if ((protocol == null) || (protocol.length() == 0)) {
			String errMsg = _resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_PROTOCOL);
			throw new HttpTunnelException(errMsg);
		}

		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getSocketPort() {
		return socketPort;
	}
	
	public SocketType getSocketType() {
		return socketType;
	}

	@Override
	public String toString() {

		return "HttpTunnel Configuratios: " + "\n\t Protocol: " + protocol + "\n\t Socket Port: " + socketPort;
	}
}
