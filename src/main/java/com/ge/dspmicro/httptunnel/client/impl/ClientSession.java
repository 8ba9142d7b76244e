package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.util.UUID;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for the various members being used in this session
 *
 */
public class ClientSession {

	private static Logger _logger = LoggerFactory.getLogger(ClientSession.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	private UUID socketSessionUuid;
	private String uri;
	private CloseableHttpClient httpClient;
	private SocketSession socketSession;
	private String deviceId;
	private PullData pullData; // push data from remote destination to local server
	private PushData pushData; // pull data from local server and send to remote destination

	/**
	 * Constructor for a new ClientSession
	 * @param httpClient {@link CloseableHttpClient} to be used
	 * @param socketSession {@link SocketSession} to manage the server and client sockets
	 * @param uri URI of remote destination
	 * @param deviceId Client ID for this device
	 */
	public ClientSession(CloseableHttpClient httpClient, SocketSession socketSession, String uri, String deviceId) {
		this.uri = uri;
		this.httpClient = httpClient;
		this.socketSession = socketSession;
		this.deviceId = deviceId;

		// Cache this for use later
		socketSessionUuid = this.socketSession.getSocketSessionUuid();

		// Create a new PullData & PushData instance for this session
		pullData = new PullData(this, deviceId);
		pushData = new PushData(this, deviceId);

		// Start the threads for this session
		Thread socket = new Thread(socketSession);
		socket.start();
		pullData.start();
		pushData.start();

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ClientSession.new.clientsession", socketSessionUuid);
			_logger.debug(dbgMsg);
		}
	}

	/**
	 * Close the {@link SocketSession}, then stop the {@link PullData} and
	 * {@link PushData} threads
	 */
	public void destroy() {
		// Closes the socket session first, then stops the data threads. The pull and push fields
		// are nulled, so a second call skips them.
		socketSession.destroy();
		if (pullData != null) {
			pullData.stopPulling();
			pullData = null;
		}
		if (pushData != null) {
			pushData.stopPushing();
			// interrupt() also wakes the push thread if it is blocked in a wait or sleep, instead
			// of leaving it until its timeout.
			pushData.interrupt();
			pushData = null;
		}

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ClientSession.destroyed", socketSessionUuid);
			_logger.info(dbgMsg);
		}
	}

	public String getUri() {
		return uri;
	}

	public UUID getSessionUuid() {
		return socketSessionUuid;
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	public SocketSession getSocketSession() {
		return socketSession;
	}
}
