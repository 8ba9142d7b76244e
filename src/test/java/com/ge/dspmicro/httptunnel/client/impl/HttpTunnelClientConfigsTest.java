/*
 * Checks the client configuration's validation. A required key that is missing, empty or not a
 * number, and a malformed destination, proxy host or proxy port, each raise an
 * HttpTunnelException. Negative connection limits are read back as zero, absent optional values as
 * null or zero, and valid destination and proxy values are returned as given.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;

import java.util.Hashtable;

import org.junit.Test;

public class HttpTunnelClientConfigsTest {

	/**
	 * The three keys these tests treat as required, each with a valid value; every rejected case
	 * changes one of them or adds one optional key.
	 */
	private static Hashtable<String, String> required() {
		Hashtable<String, String> configs = new Hashtable<String, String>();
		configs.put(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, "device");
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "20");
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "10");
		return configs;
	}

	/**
	 * A null value removes the key instead of storing it. The message must mention either the key
	 * or the bad value, so the check holds whichever one the validation reports.
	 */
	private static void assertRejected(String key, String value) {
		Hashtable<String, String> configs = required();
		if (value == null) {
			configs.remove(key);
		} else {
			configs.put(key, value);
		}
		try {
			new HttpTunnelClientConfigs(configs);
			fail(key + "=" + value + " was accepted");
		} catch (HttpTunnelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(key) || (value != null && e.getMessage().contains(value)));
		}
	}

	@Test
	public void rejectsMissingOrMalformedValues() {
		assertRejected(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, null);
		// An empty device name must be rejected just as a missing one is.
		assertRejected(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, "");
		assertRejected(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, null);
		assertRejected(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "many");
		assertRejected(HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, null);
		assertRejected(HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "ten");
		// The destination holds host and port in one value, as in localhost:8443; the space makes
		// the host part invalid.
		assertRejected(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "bad host:8443");
		assertRejected(HttpTunnelClientConfigs.PROPKEY_PROXY_HOST, "bad host");
		assertRejected(HttpTunnelClientConfigs.PROPKEY_PROXY_PORT, "port");
		assertRejected(HttpTunnelClientConfigs.PROPKEY_PROXY_PORT, "65536");
	}

	@Test
	public void clampsNegativeLimitsAndLeavesOptionalValuesOut() {
		Hashtable<String, String> configs = required();
		// A value of -5 in both limits must be accepted and read back as 0, not rejected.
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "-5");
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "-5");
		HttpTunnelClientConfigs clientConfigs = new HttpTunnelClientConfigs(configs);

		assertEquals(0, clientConfigs.getMaxTotalConnections());
		assertEquals(0, clientConfigs.getMaxConnectionsPerRoute());
		assertNull(clientConfigs.getDestinationHost());
		assertNull(clientConfigs.getProxyHost());
		// An absent proxy port reads as 0.
		assertEquals(0, clientConfigs.getProxyPort());
	}

	@Test
	public void acceptsDestinationAndProxy() {
		Hashtable<String, String> configs = required();
		configs.put(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:8443");
		configs.put(HttpTunnelClientConfigs.PROPKEY_PROXY_HOST, "proxy.local");
		configs.put(HttpTunnelClientConfigs.PROPKEY_PROXY_PORT, "3128");
		HttpTunnelClientConfigs clientConfigs = new HttpTunnelClientConfigs(configs);

		assertEquals("localhost:8443", clientConfigs.getDestinationHost());
		assertEquals("proxy.local", clientConfigs.getProxyHost());
		assertEquals(3128, clientConfigs.getProxyPort());
	}
}
