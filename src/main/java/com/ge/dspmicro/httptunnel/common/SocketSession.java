package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One local TCP connection of a tunnel session. Run on a thread of its own, it reads the socket and
 * hands what it read out through {@link #getData()}; {@link #writeOut(byte[])} writes to the socket.
 * Once the local peer has closed the connection and all it sent has been handed out, the tunnel is
 * told once through socketClosed; {@link #destroy()} closes the socket without telling it.
 */
public class SocketSession implements Runnable {

	/** How long getData waits for data before it returns null. */
	private static final long DATA_WAIT_MILLIS = 1000L;

	private final Socket socket;
	private final UUID socketSessionUuid;
	private final AbstractHttpTunnel callback;
	private final String deviceId;
	private final BlockingQueue<byte[]> clientInput = new LinkedBlockingQueue<byte[]>();
	private final AtomicBoolean closeReported = new AtomicBoolean();
	private OutputStream clientOutput;
	private volatile boolean ended;
	private volatile boolean destroyed;

	/**
	 * A session with a new random UUID.
	 * @param socket the local connection
	 * @param tunnelingProtocol the session's protocol
	 * @param callback the tunnel told when the local peer closes
	 * @param deviceId this device
	 */
	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel callback, String deviceId) {
		this(socket, tunnelingProtocol, UUID.randomUUID(), callback, deviceId);
	}

	/**
	 * @param socket the local connection
	 * @param tunnelingProtocol the session's protocol (not kept here)
	 * @param socketSessionUuid the session's UUID
	 * @param callback the tunnel told when the local peer closes
	 * @param deviceId this device
	 */
	public SocketSession(Socket socket, String tunnelingProtocol, UUID socketSessionUuid, AbstractHttpTunnel callback,
			String deviceId) {
		this.socket = socket;
		this.socketSessionUuid = socketSessionUuid;
		this.callback = callback;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(buffer)) >= 0;) {
				clientInput.add(Arrays.copyOf(buffer, n));
			}
		} catch (IOException e) {
			// The connection ended: reset by the peer, or closed by destroy
		}
		ended = true;
	}

	/**
	 * @return the next bytes read from the socket, or null when none came within a short wait
	 */
	public byte[] getData() {
		// Read before polling: once the reading has ended, an empty queue means all was handed out
		boolean endedBefore = ended;
		byte[] data;
		try {
			data = clientInput.poll(DATA_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
		if (data == null && endedBefore && !destroyed && !closeReported.getAndSet(true)) {
			callback.socketClosed(socketSessionUuid, deviceId);
		}
		return data;
	}

	/**
	 * @param data the bytes to write to the socket
	 * @throws IOException when the socket cannot be written
	 */
	public synchronized void writeOut(byte[] data) throws IOException {
		if (clientOutput == null) {
			clientOutput = socket.getOutputStream();
		}
		clientOutput.write(data);
		clientOutput.flush();
	}

	/**
	 * Closes the socket; the tunnel is not told.
	 */
	public void destroy() {
		destroyed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public UUID getSocketSessionUuid() {
		return socketSessionUuid;
	}
}
