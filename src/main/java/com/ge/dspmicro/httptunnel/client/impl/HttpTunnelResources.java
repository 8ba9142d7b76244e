package com.ge.dspmicro.httptunnel.client.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Text resources of the HTTP tunnel client, read from the messages properties file of this package.
 */
public class HttpTunnelResources {

	private static final HttpTunnelResources _instance = new HttpTunnelResources();

	private final ResourceBundle messages = ResourceBundle.getBundle("com.ge.dspmicro.httptunnel.client.impl.messages",
			Locale.getDefault(), HttpTunnelResources.class.getClassLoader());

	/**
	 * @return the shared instance
	 */
	public static HttpTunnelResources getInstance() {
		return _instance;
	}

	/**
	 * @param key the message key
	 * @param args the values of the message's placeholders
	 * @return the message for the key with the arguments filled in
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(messages.getString(key), args);
	}
}
