/*
 * Checks the tunnel client's string settings (device name, destination host, connection-pool
 * limits and optional proxy) and stores them as typed fields. The constructor reads each key from
 * the table and calls one private setter per value. Each setter stores the value, substitutes a
 * default with or without a warning, or throws HttpTunnelException, which stops construction. The
 * device name and both connection limits are required. The destination host, proxy host and proxy
 * port may be absent, which leaves null or 0 in their fields.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTunnelClientConfigs {

	public static final String PROPKEY_DEVICE_NAME = "com.ge.dspmicro.httptunnel.client.device.name";
	public static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httptunnel.client.destination.host";
	public static final String PROPKEY_MAX_TOTAL_CONNECTIONS = "com.ge.dspmicro.httptunnel.client.maxTotalConnections";
	public static final String PROPKEY_MAX_CONNECTIONS_PER_ROUTE = "com.ge.dspmicro.httptunnel.client.maxConnectionsPerRoute";
	public static final String PROPKEY_PROXY_HOST = "com.ge.dspmicro.httptunnel.client.proxy.host";
	public static final String PROPKEY_PROXY_PORT = "com.ge.dspmicro.httptunnel.client.proxy.port";

	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientConfigs.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	private String deviceName;
	private String destinationHost;
	private int maxTotalConnections;
	private int maxConnectionsPerRoute;
	private String proxyHost;
	private int proxyPort;

	public HttpTunnelClientConfigs(Hashtable<String, String> configs) {

		this.setDeviceName(configs.get(PROPKEY_DEVICE_NAME));
		this.setDestinationHost(configs.get(PROPKEY_DESTINATION_HOST));
		this.setMaxTotalConnections(configs.get(PROPKEY_MAX_TOTAL_CONNECTIONS));
		this.setMaxConnectionsPerRoute(configs.get(PROPKEY_MAX_CONNECTIONS_PER_ROUTE));
		this.setProxyHost(configs.get(PROPKEY_PROXY_HOST));
		this.setProxyPort(configs.get(PROPKEY_PROXY_PORT));
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	private void setProxyPort(String proxyPort) {

		// An unset proxy port is stored as 0 instead of failing, so the proxy settings are
		// optional. A set value goes through the same parse and range checks as the protocol port.
		if ((proxyPort == null) || (proxyPort.length() == 0)) {
			this.proxyPort = 0;
		}
		else {
			try {
				this.proxyPort = Integer.parseInt(proxyPort);
			}
			catch (NumberFormatException e) {
				String errMsg = _resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_PROXY_PORT);
				throw new HttpTunnelException(errMsg);
			}

			// Check to make sure we are in our valid port range
			if (this.proxyPort > 65535) {
				String errMsg = _resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_PROXY_PORT);
				throw new HttpTunnelException(errMsg);
			}

			// Values below 1024 are accepted with only a warning; for example, "80" is logged and
			// then stored.
			if (this.proxyPort < 1024) {
				String warnMsg = _resources.getString("HttpTunnelClientConfig.privileged.port", proxyPort);
				_logger.warn(warnMsg);
			}
		}
	}

	private void setProxyHost(String proxyHost) {

		// An empty or missing proxy host is normalised to null, so callers test for null and not
		// for an empty string.
		if ((proxyHost == null) || (proxyHost.length() == 0)) {
			this.proxyHost = null;
		}
		else {
			try {
				// The host is checked by parsing it as the authority of an https URI.
				// "proxy.local:8080" passes, while "my proxy" fails on the space and is reported
				// as invalid. Only the syntax is checked; the host is not resolved, and the prefix
				// is not stored.
				new URI("https://" + proxyHost);
			} catch (URISyntaxException e) {
				String errMsg = _resources.getString("HttpTunnelClientConfig.invalid.uri", proxyHost);
				throw new HttpTunnelException(errMsg);
			}
			this.proxyHost = proxyHost;
		}

	}

	private void setDeviceName(String deviceName) {

		// The device name is mandatory. Because the constructor calls this setter first, a missing
		// name throws before any other setting is read.
		if ((deviceName == null) || (deviceName.length() == 0)) {
			String errMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_DEVICE_NAME);
			throw new HttpTunnelException(errMsg);
		}

		this.deviceName = deviceName;
	}

	private void setMaxConnectionsPerRoute(String maxConnectionsPerRoute) {

		if ((maxConnectionsPerRoute == null) || (maxConnectionsPerRoute.length() == 0)) {
			String errMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_MAX_CONNECTIONS_PER_ROUTE);
			throw new HttpTunnelException(errMsg);
		}

		try {
			this.maxConnectionsPerRoute = Integer.parseInt(maxConnectionsPerRoute);
		}
		catch (NumberFormatException e) {
			String errMsg = _resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_MAX_CONNECTIONS_PER_ROUTE);
			throw new HttpTunnelException(errMsg);
		}

		// Zero or negative limits are clamped to 0 and only logged as a warning. For example, "-3"
		// is stored as 0, and construction still succeeds.
		if (this.maxConnectionsPerRoute <= 0) {
			this.maxConnectionsPerRoute = 0;
			String warnMsg = _resources.getString("HttpTunnelClientConfig.warn.zero.connections", this.maxConnectionsPerRoute);
			_logger.warn(warnMsg);
		}
	}

	private void setMaxTotalConnections(String maxTotalConnections) {

		if ((maxTotalConnections == null) || (maxTotalConnections.length() == 0)) {
			String errMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_MAX_TOTAL_CONNECTIONS);
			throw new HttpTunnelException(errMsg);
		}

		try {
			this.maxTotalConnections = Integer.parseInt(maxTotalConnections);
		}
		catch (NumberFormatException e) {
			String errMsg = _resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_MAX_TOTAL_CONNECTIONS);
			throw new HttpTunnelException(errMsg);
		}

		// This limit is clamped the same way as the per-route limit: "0" and "-1" both end up as
		// 0, with a warning.
		if (this.maxTotalConnections <= 0) {
			this.maxTotalConnections = 0;
			String warnMsg = _resources.getString("HttpTunnelClientConfig.warn.zero.connections", this.maxConnectionsPerRoute);
			_logger.warn(warnMsg);
		}
	}

	private void setDestinationHost(String destinationHost) {

		// A missing destination host only logs a warning and leaves the field null, so callers of
		// getDestinationHost must handle null.
		if ((destinationHost == null) || (destinationHost.length() == 0)) {
			String warnMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_DESTINATION_HOST);
			_logger.warn(warnMsg);
		} else {
			try {
				// The http prefix only serves to form a parsable URI for the syntax check. The
				// bare host string is what gets stored.
				new URI("http://" + destinationHost);
			} catch (URISyntaxException e) {
				String errMsg = _resources.getString("HttpTunnelClientConfig.invalid.uri", destinationHost);
				throw new HttpTunnelException(errMsg);
			}
			this.destinationHost = destinationHost;
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDestinationHost() {
		return destinationHost;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public int getMaxConnectionsPerRoute() {
		return maxConnectionsPerRoute;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	@Override
	public String toString() {

		return "HttpTunnel Configuratios: " + "\n\t Device Name: " + deviceName + "\n\t Destination Host: " + destinationHost
				+ "\n\t Max Total Connections: " + maxTotalConnections + "\n\t Max Connections Per Route: "
				+ maxConnectionsPerRoute + "\n\t Proxy Host: " + proxyHost + "\n\t Proxy Port: " + proxyPort;
	}
}
