package com.ge.dspmicro.httptunnel.client.api;

import com.ge.dspmicro.httptunnel.client.impl.ClientTunnelProtocolConfig;

/**
 * Service of one configured tunnel protocol: the local port that a protocol's sessions reach.
 */
public interface IClientTunnelProtocol {

	/**
	 * @return the protocol configuration, or null once the service is deactivated
	 */
	ClientTunnelProtocolConfig getProtocolConfig();
}
