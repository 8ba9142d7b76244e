package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

import stubs.identity.ClientIdentityStandIn;
import stubs.sslcontext.SSLContextFactoryStandIn;
import stubs.tunnelserver.TunnelServerStandIn;

/**
 * End to end: the client as SCR joins it, against the stand-in tunnel server and a local echo port.
 */
public class HttpTunnelClientServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final BlockingQueue<Socket> localConnections = new LinkedBlockingQueue<Socket>();
	private ServerSocket echo;
	private TunnelServerStandIn server;

	private static ComponentContext context(String... keysAndValues) {
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> "getProperties".equals(method.getName()) ? properties : null);
	}

	private static ClientTunnelProtocolService protocol(String name, int port) {
		ClientTunnelProtocolService protocol = new ClientTunnelProtocolService();
		protocol.activate(context(ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, name,
				ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, Integer.toString(port)));
		return protocol;
	}

	private Socket remoteUser(int index) throws Exception {
		Socket user = new Socket("localhost", server.getUserPort(index));
		user.setSoTimeout(30000);
		return user;
	}

	/** Writes through the tunnel and reads the echo, or null when the server closed the session. */
	private static String echoed(Socket user, String text) throws Exception {
		user.getOutputStream().write(text.getBytes("UTF-8"));
		byte[] read = new byte[text.length()];
		for (int n = 0; n < read.length;) {
			int count = user.getInputStream().read(read, n, read.length - n);
			if (count < 0) {
				return null;
			}
			n += count;
		}
		return new String(read, "UTF-8");
	}

	/** Runs the action and returns the threads it started that are still alive. */
	private static Set<Thread> startedBy(Runnable action) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		return started;
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		if (echo != null) {
			echo.close();
		}
	}

	/** A configuration change while the client is not running is left for a restart, without an exception. */
	@Test
	public void modifiedWhileNotRunningOnlyWarns() {
		new HttpTunnelClientService().modified(context(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "30"));
	}

	/** A restart while the device waits for enrollment ends the waiting worker before the next one starts. */
	@Test
	public void restartWhileWaitingForEnrollmentEndsTheWaitingWorker() throws Exception {
		ClientIdentityStandIn identity = new ClientIdentityStandIn() {
			@Override
			public boolean isEnrolled() {
				// A check that takes a moment, as a platform service's may
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					// checked at once
				}
				return super.isEnrolled();
			}
		};
		identity.configure(Collections.singletonMap(ClientIdentityStandIn.PROPKEY_CLIENT_ID, "device-1"));
		HttpTunnelClientService client = new HttpTunnelClientService();
		client.setIdentityService(identity);
		client.setSSLContext(() -> null);
		ComponentContext noDestination = context(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, "device",
				HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "20",
				HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "10");
		// Enrolled, the worker starts the tunnel client, which stays down without a destination host
		for (Thread worker : startedBy(() -> client.activate(noDestination))) {
			worker.join();
		}
		identity.configure(Collections.<String, Object> emptyMap());
		Thread waiting = startedBy(() -> client.modified(noDestination)).iterator().next();
		while (waiting.getStackTrace().length == 0 || !waiting.getStackTrace()[0].getMethodName().startsWith("wait")) {
			Thread.sleep(10L);
		}
		client.modified(noDestination);
		waiting.join(5000L);
		assertFalse("the earlier worker still waits for enrollment", waiting.isAlive());
		client.deactivate(context());
	}

	/** A connect that fails at once is not taken for a connection. */
	@Test
	public void failedConnectLeavesTheClientDown() throws Exception {
		HttpTunnelClientImpl client = new HttpTunnelClientImpl();
		client.setSslContext(SSLContext.getDefault());
		client.setDeviceIdentification("device-1");
		Hashtable<String, String> configs = new Hashtable<String, String>();
		configs.put(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, "device");
		configs.put(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:99999");
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "20");
		configs.put(HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "10");
		client.init(configs);
		assertFalse(client.isActive());
		client.destroy();
	}

	@Test
	public void relaysRemoteUsersToTheLocalPortAndClosesSessions() throws Exception {
		echo = new ServerSocket(0);
		new Thread(() -> {
			while (!echo.isClosed()) {
				try {
					Socket local = echo.accept();
					localConnections.add(local);
					new Thread(() -> {
						// The socket stays open here, so the test sees the client's close
						try {
							InputStream in = local.getInputStream();
							OutputStream out = local.getOutputStream();
							byte[] buffer = new byte[1024];
							for (int n; (n = in.read(buffer)) >= 0;) {
								out.write(buffer, 0, n);
							}
						} catch (Exception e) {
							// closed
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		File keyStore = new File(folder.getRoot(), "server.p12");
		server = new TunnelServerStandIn(0, keyStore, "0=http", "0=ftp", "0=closed");

		ClientIdentityStandIn identity = new ClientIdentityStandIn();
		Map<String, Object> identityProperties = new HashMap<String, Object>();
		identityProperties.put(ClientIdentityStandIn.PROPKEY_CLIENT_ID, "device-1");
		identity.configure(identityProperties);
		SSLContextFactoryStandIn ssl = new SSLContextFactoryStandIn();
		Map<String, Object> sslProperties = new HashMap<String, Object>();
		sslProperties.put("trustStore", keyStore.getPath());
		sslProperties.put("trustStorePassword", TunnelServerStandIn.PASSWORD);
		ssl.activate(sslProperties);

		HttpTunnelClientService client = new HttpTunnelClientService();
		client.setIdentityService(identity);
		client.setSSLContext(ssl);
		client.addTunnelProtocolConfig(protocol("http", echo.getLocalPort()));
		client.addTunnelProtocolConfig(protocol("closed", closedPort));
		client.activate(context(HttpTunnelClientConfigs.PROPKEY_DEVICE_NAME, "device",
				HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:" + server.getPort(),
				HttpTunnelClientConfigs.PROPKEY_MAX_TOTAL_CONNECTIONS, "20",
				HttpTunnelClientConfigs.PROPKEY_MAX_CONNECTIONS_PER_ROUTE, "10"));

		// Bytes a remote user writes come back through the tunnel, once the server knows the device
		Socket user = remoteUser(0);
		String reply = echoed(user, "hello");
		for (int i = 0; reply == null && i < 50; i++) {
			Thread.sleep(200L);
			user = remoteUser(0);
			reply = echoed(user, "hello");
		}
		assertEquals("hello", reply);

		// The local side closing ends the remote user's connection
		localConnections.take().close();
		assertEquals(-1, user.getInputStream().read());

		// The remote user closing closes the local socket
		Socket secondUser = remoteUser(0);
		assertEquals("again", echoed(secondUser, "again"));
		secondUser.close();
		Socket local = localConnections.poll(10, TimeUnit.SECONDS);
		local.setSoTimeout(30000);
		assertEquals(-1, local.getInputStream().read());

		// An unknown protocol and a closed local port each get the session closed
		assertEquals(-1, remoteUser(1).getInputStream().read());
		assertEquals(-1, remoteUser(2).getInputStream().read());

		// Deactivating ends the device session: the server has no device for a new remote user
		client.deactivate(context());
		assertEquals(-1, remoteUser(0).getInputStream().read());
	}
}
