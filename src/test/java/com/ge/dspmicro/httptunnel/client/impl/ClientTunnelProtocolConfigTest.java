/*
 * Checks that a protocol configuration with a missing or malformed key is rejected with an
 * HttpTunnelException naming that key, and that a valid one reports its protocol, port and socket
 * type.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.common.SocketType;

import java.util.Hashtable;

import org.junit.Test;

public class ClientTunnelProtocolConfigTest {

	/**
	 * Puts only the non-null arguments into the table, so a null leaves that key out entirely;
	 * Hashtable would refuse a null value anyway.
	 */
	private static Hashtable<String, String> configs(String protocol, String port) {
		Hashtable<String, String> configs = new Hashtable<String, String>();
		if (protocol != null) {
			configs.put(ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, protocol);
		}
		if (port != null) {
			configs.put(ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, port);
		}
		return configs;
	}

	/**
	 * Passes only if construction throws and the message contains the given key, so a rejection
	 * that names a different key fails the check.
	 */
	private static void assertRejected(Hashtable<String, String> configs, String key) {
		try {
			new ClientTunnelProtocolConfig(configs);
			fail(configs + " was accepted");
		} catch (HttpTunnelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(key));
		}
	}

	@Test
	public void rejectsMissingProtocolFirstThenBadPorts() {
		// With both keys absent the message must name the protocol key, so the protocol is
		// expected to be checked before the port.
		assertRejected(configs(null, null), ClientTunnelProtocolConfig.PROPKEY_PROTOCOL);
		assertRejected(configs("ssh", null), ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT);
		assertRejected(configs("ssh", "22a"), ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT);
		// 65536 is one above the largest TCP port, 65535.
		assertRejected(configs("ssh", "65536"), ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT);
	}

	@Test
	public void acceptsPrivilegedPortAsSocket() {
		ClientTunnelProtocolConfig config = new ClientTunnelProtocolConfig(configs("ssh", "22"));

		assertEquals("ssh", config.getProtocol());
		assertEquals(22, config.getSocketPort());
		// No socket type key was given, yet SOCKET is expected.
		assertEquals(SocketType.SOCKET, config.getSocketType());
	}
}
