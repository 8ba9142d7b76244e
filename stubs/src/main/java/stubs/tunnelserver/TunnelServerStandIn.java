// Stand-in for the cloud's tunnel server (stubs/): not the real thing.
package stubs.tunnelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud's tunnel server, a plain Java program run outside the OSGi framework. It
 * serves the tunnel protocol over HTTPS at path "/" and listens for remote users on the ports its
 * command line names, each with a protocol name; every remote user connection is a session
 * ordered to the device with INIT_SESSION.
 * <p>
 * Usage: {@code java -cp <stubs jar> stubs.tunnelserver.TunnelServerStandIn <httpsPort> <keyStore> [<userPort>=<protocol> ...]}.
 * The PKCS12 key store (password "changeit", certificate for localhost) is made with keytool when missing.
 */
public class TunnelServerStandIn implements HttpHandler {

	/** Password of the key store it makes. */
	public static final String PASSWORD = "changeit";

	/** How long a listen or receive request is held before a 204. */
	static final long HOLD_MILLIS = 20000L;

	private final HttpsServer server;
	private final List<ServerSocket> userServerSockets = new ArrayList<ServerSocket>();
	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private final Map<UUID, Socket> sessions = new ConcurrentHashMap<UUID, Socket>();
	private final Map<UUID, BlockingQueue<byte[]>> fromUsers = new ConcurrentHashMap<UUID, BlockingQueue<byte[]>>();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** A device with a session: its registered protocols and the orders waiting for its listen. */
	private static class Device {
		final Set<String> protocols = ConcurrentHashMap.newKeySet();
		final BlockingQueue<String[]> orders = new LinkedBlockingQueue<String[]>();
	}

	/**
	 * Starts the server.
	 * @param httpsPort the tunnel port, 0 for any free one
	 * @param keyStore the PKCS12 key store, made when missing
	 * @param userPorts remote user ports as port=protocol, port 0 for any free one
	 * @throws Exception when a port or the key store cannot be had
	 */
	public TunnelServerStandIn(int httpsPort, File keyStore, String... userPorts) throws Exception {
		if (!keyStore.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tunnel-server", "-keyalg", "RSA",
					"-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStore);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", this);
		server.setExecutor(executor);
		for (String userPort : userPorts) {
			String[] portAndProtocol = userPort.split("=", 2);
			ServerSocket serverSocket = new ServerSocket(Integer.parseInt(portAndProtocol[0]));
			userServerSockets.add(serverSocket);
			executor.execute(() -> acceptUsers(serverSocket, portAndProtocol[1]));
			log("remote users of " + portAndProtocol[1] + " on port " + serverSocket.getLocalPort());
		}
		server.start();
		log("tunnel server on https port " + getPort());
	}

	/** @return the HTTPS port */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @param index the position of the user port on the command line
	 * @return the port remote users connect to
	 */
	public int getUserPort(int index) {
		return userServerSockets.get(index).getLocalPort();
	}

	/** Stops serving and closes every port and remote user connection. */
	public void stop() {
		server.stop(0);
		for (ServerSocket serverSocket : userServerSockets) {
			close(serverSocket);
		}
		for (Socket socket : sessions.values()) {
			close(socket);
		}
		executor.shutdownNow();
	}

	private void acceptUsers(ServerSocket serverSocket, String protocol) {
		while (!serverSocket.isClosed()) {
			Socket user;
			try {
				user = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Iterator<Device> it = devices.values().iterator();
			if (!it.hasNext()) {
				log("no device for a remote user of " + protocol);
				close(user);
				continue;
			}
			Device device = it.next();
			UUID sessionId = UUID.randomUUID();
			sessions.put(sessionId, user);
			BlockingQueue<byte[]> fromUser = new LinkedBlockingQueue<byte[]>();
			fromUsers.put(sessionId, fromUser);
			device.orders.add(new String[] { "INIT_SESSION", sessionId.toString(), protocol });
			log("remote user session " + sessionId + " of " + protocol);
			executor.execute(() -> readUser(sessionId, user, fromUser, device));
		}
	}

	private void readUser(UUID sessionId, Socket user, BlockingQueue<byte[]> fromUser, Device device) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = user.getInputStream();
			for (int n; (n = in.read(buffer)) > 0;) {
				fromUser.add(Arrays.copyOf(buffer, n));
			}
		} catch (IOException e) {
			// the connection ended
		}
		if (endSession(sessionId) != null) {
			device.orders.add(new String[] { "CLOSE_SESSION", sessionId.toString(), null });
			log("remote user closed session " + sessionId);
			close(user);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("ConnectionRequest"));
		String deviceId = exchange.getRequestHeaders().getFirst("DeviceId");
		String sessionHeader = exchange.getRequestHeaders().getFirst("SessionID");
		UUID sessionId = sessionHeader == null ? null : UUID.fromString(sessionHeader);
		String protocol = exchange.getRequestHeaders().getFirst("TunnelingProtocol");
		byte[] body = readAll(exchange.getRequestBody());
		int status = 200;
		byte[] reply = new byte[0];
		try {
			switch (type) {
			case "CREATE_DEVICE_SESSION":
				devices.putIfAbsent(deviceId, new Device());
				break;
			case "DESTROY_DEVICE_SESSION":
				devices.remove(deviceId);
				break;
			case "SERVER_CONFIG_INIT":
				device(deviceId).protocols.add(protocol);
				break;
			case "SERVER_CONFIG_CLOSE":
				device(deviceId).protocols.remove(protocol);
				break;
			case "DEVICE_LISTEN":
				String[] order = device(deviceId).orders.poll(HOLD_MILLIS, TimeUnit.MILLISECONDS);
				if (order == null) {
					status = 204;
				} else {
					exchange.getResponseHeaders().add("ServerResponse", order[0]);
					exchange.getResponseHeaders().add("SessionID", order[1]);
					if (order[2] != null) {
						exchange.getResponseHeaders().add("TunnelingProtocol", order[2]);
					}
					type += " -> " + order[0] + " " + order[1];
				}
				break;
			case "DEVICE_RECEIVE_DATA":
				BlockingQueue<byte[]> fromUser = fromUsers.get(sessionId);
				reply = fromUser == null ? null : fromUser.poll(HOLD_MILLIS, TimeUnit.MILLISECONDS);
				status = fromUser == null ? 404 : reply == null ? 204 : 200;
				break;
			case "DEVICE_SEND_DATA":
				Socket user = sessions.get(sessionId);
				if (user == null) {
					status = 404;
				} else {
					user.getOutputStream().write(body);
				}
				break;
			case "CLOSE_SESSION":
				Socket closed = endSession(sessionId);
				if (closed != null) {
					close(closed);
				}
				break;
			default:
				status = 400;
			}
		} catch (InterruptedException e) {
			status = 503;
		} catch (IOException e) {
			status = 410;
		}
		if (status != 204) {
			log(status + " " + type + " device=" + deviceId + (sessionId == null ? "" : " session=" + sessionId)
					+ (protocol == null ? "" : " protocol=" + protocol)
					+ (type.startsWith("DEVICE_") || body.length == 0 ? "" : " reason=" + new String(body, "UTF-8")));
		}
		if (status != 200) {
			reply = null;
		}
		exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
		if (reply != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		}
		exchange.close();
	}

	private Socket endSession(UUID sessionId) {
		fromUsers.remove(sessionId);
		return sessions.remove(sessionId);
	}

	private Device device(String deviceId) {
		return devices.computeIfAbsent(deviceId, id -> new Device());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void log(String message) {
		System.out.println("[tunnel server] " + message);
	}

	/**
	 * Runs the server until the process is stopped.
	 * @param args httpsPort keyStore [userPort=protocol ...]
	 * @throws Exception when it cannot start
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: TunnelServerStandIn <httpsPort> <keyStore> [<userPort>=<protocol> ...]");
			System.exit(2);
		}
		new TunnelServerStandIn(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
	}
}
