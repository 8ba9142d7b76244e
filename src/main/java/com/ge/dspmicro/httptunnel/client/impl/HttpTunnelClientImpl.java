package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpTunnelClientImpl provides the client side implementation of the HTTP tunneling
 * protocol.  HttpTunnelClientImpl has a set of based EXCHANGE objects that are used to
 * transport over HTTP given messages.
 */

public class HttpTunnelClientImpl extends AbstractHttpTunnel implements ISessionTimeoutManagerCallback {

	// Text resources
	private static Logger _logger= LoggerFactory.getLogger(HttpTunnelClientImpl.class);	
	private static HttpTunnelResources _resources=HttpTunnelResources.getInstance();

	private final Object				lock							= new Object();

	private Map<UUID, ClientSession> 				clientSessionMap				= new ConcurrentHashMap<UUID, ClientSession>();
	private Map<String, ClientTunnelProtocolConfig>	protocolConfigSockets			= new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
	private Map<String, ClientTunnelProtocolConfig>	protocolConfigServerSockets		= new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
	private CloseableHttpClient						httpClient;
	private String									destinationUri;
	private HttpTunnelClientConfigs			httpTunnelConfigs;
	private ServerListener			serverListener;
	private ExecutorService			tunnelExchangeExecutor;
	private Date                    serverLastCheck;

	private boolean		active;

	private SessionTimeoutManager sessionTimeoutManager;
	
	// Session timeout of 10 minutes (in milliseconds)
	private long 		timeout = 600000L;
	private String		deviceId;
	private SSLContext sslContext;

	/**
	 * Initializes the HttpTunnelClientImpl instance with the given configurations.
	 * @param configs the HTTP tunnel configuration properties
	 */
	public void init(Hashtable<String, String> configs)
	{
		active = true;
		httpTunnelConfigs = new HttpTunnelClientConfigs(configs);

		if (httpTunnelConfigs.getDestinationHost() == null) {

			String warnMsg = _resources.getString("HttpTunnelClientImpl.client.start.failed");
			_logger.warn(warnMsg);
			active = false;

			return;
		}

		destinationUri = "https://" + httpTunnelConfigs.getDestinationHost() + "/";
		serverListener = getNewServerListener();
		httpClient = getCustomHttpClient();

		synchronized (lock) {

			tunnelExchangeExecutor = Executors.newSingleThreadExecutor();

			if (!serverConnect()) {
				String warnMsg = _resources.getString("HttpTunnelClientImpl.error.server.connect");
				_logger.warn(warnMsg);
				destroy();
				return;

			}
			updateServerConnectTime();

			String infoMsg = _resources.getString("HttpTunnelClientImpl.server.connect", 
					httpTunnelConfigs.getDestinationHost());
			_logger.info(infoMsg);

			for (String protocolName : protocolConfigSockets.keySet()) {
				
				// Register the configuration with the server already tunneling configurations
				String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
				createExchange(RequestType.SERVER_CONFIG_INIT, null, reason, protocolName, deviceId);
			}
		}

		// Start a server listener thread to look for replies from the server
		Thread t = new Thread(this.serverListener);
		t.start();
		
		// Initialize and then start the session timeout manager
		sessionTimeoutManager = new SessionTimeoutManager(this, timeout);
		sessionTimeoutManager.addSession(this.deviceId);
	
		// Start a session timout manager thread to monitor the server listener
		new Thread(this.sessionTimeoutManager).start();	
	}

	/*
	 *  Set the SSL context for the secure HTTP client
	 *  @param clientSSLContext
	 */
	public void setSslContext(SSLContext clientSSLContext) {
		this.sslContext = clientSSLContext;	
	}
	
	/*
	 * Initiate a connection with the server
	 *  @return boolean   true indicates successful connection with the server
	 */
	private boolean serverConnect() {

		// Initiate create server session
		String reason = _resources.getString("HttpTunnelClientImpl.device.starting");
		createExchange(RequestType.CREATE_DEVICE_SESSION, null, reason, null,
				deviceId);

		// Start the exchange with the server
		TunnelExchange serverExchange = new TunnelExchange(
				RequestType.CREATE_DEVICE_SESSION, null, reason, null);
		PushExchange pushExchange = new PushExchange(httpClient,
				serverExchange, this.destinationUri,
				this.httpTunnelConfigs.getDeviceName(), deviceId, this);

		Future<?> connectToServerTask = this.tunnelExchangeExecutor
				.submit(pushExchange);

		for (int ix = 200; ix-- > 0 && active && !connectToServerTask.isDone();) {
			try {
				synchronized (lock) {
					
					lock.wait(100L);				

				}
			} catch (InterruptedException iex) {				
				String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry");
				_logger.debug(errMsg, iex);
			}
		}
		
		return connectToServerTask.isDone() && pushExchange.isRequestSent();
	}

	/**
	 * Update the time of the last connection attempt
	 */
	public synchronized void updateServerConnectTime()
	{
		this.serverLastCheck = new Date();
	}

	/**
	 * @return boolean true if active
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Returns a custom HTTP client based on the configurations
	 * 
	 * @return CloseableHttpClient with configured settings
	 */
	protected CloseableHttpClient getCustomHttpClient()
	{
		// Create an SSL socket factory
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
		        sslContext,
		        new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" },
		        null,
		        SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		HttpClientBuilder httpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslsf)
			.setMaxConnPerRoute(httpTunnelConfigs.getMaxConnectionsPerRoute())
			.setMaxConnTotal(httpTunnelConfigs.getMaxTotalConnections());

		// Create proxy configurations
		if (httpTunnelConfigs.getProxyHost() != null && 
			httpTunnelConfigs.getProxyPort() != 0) 	{
			
			httpClientBuilder.setProxy(new HttpHost(httpTunnelConfigs.getProxyHost(), 
					httpTunnelConfigs.getProxyPort()));

			String dbgMsg = _resources.getString("HttpTunnelClientImpl.proxy.set", 
					httpTunnelConfigs.getProxyHost(), 
					Integer.valueOf(httpTunnelConfigs.getProxyPort()));
			_logger.debug(dbgMsg);
		}

		return httpClientBuilder.build();
	}

	/**
	 * Cleanup the HTTP Tunneling Client
	 */
	public void destroy()
	{
		if (!active)
			return;

		// stop the session timeout manager
		if (sessionTimeoutManager != null) {
			sessionTimeoutManager.stopSessionTimeoutManager();
			sessionTimeoutManager = null;
		}
		
		synchronized (lock) {

			if (tunnelExchangeExecutor != null) {
				// Notify the server that the device is shutting down
				String reason = _resources.getString("HttpTunnelClientImpl.device.shutdown");
				createExchange(RequestType.DESTROY_DEVICE_SESSION, null,
						reason, null, this.deviceId);
				
				try
				{					
					// wait for the exchange to complete.
					lock.wait(1000L);
				}
				catch (InterruptedException iex) {
					_logger.error("Wait Interrupted.", iex);
				}

				tunnelExchangeExecutor.shutdownNow();
				tunnelExchangeExecutor = null;
			}
		}

		active = false;

		if (serverListener != null) {
			serverListener.stopListening();
			serverListener = null;
		}

		for (String protocolName : serverSocketSessions.keySet()){
			removeServerSocketSession(serverSocketSessions, protocolName);
		}

		// Close all the client socket sessions.
		for (UUID sessionUuid : clientSessionMap.keySet()) {
			destroyClientSession(sessionUuid);
		}

		this.httpTunnelConfigs = null;

		try {
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}

		} catch (IOException e) {
			
			String errMsg = _resources.getString("HttpTunnelClientImpl.close.error", e.getMessage());
			_logger.error(errMsg);
		}

		this.protocolConfigSockets.clear();
		this.protocolConfigServerSockets.clear();
	}

	
	/**
	 * The session timeout manager calls this method to indicate a session has been
	 * deemed invalid and should be removed.  
	 * 
	 */
	public void sessionTimeout(String idOfDevice) {
		String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry", this.serverLastCheck);
		_logger.error(errMsg);
		destroy();
	}
	
	/**
	 * This method will be called by the session timeout manager
	 * to determine if last contact was attempted within a given interval.
	 * It will return a times that indicate the last time the device
	 * communicated with the server.  It should always be greater than
	 * the time now minus the session timeout interval time.
	 */
	public Date getSessionLastConnectionTime(String idOfDevice) {

		long serverInactiveTime = this.serverListener.getServerInactiveTime();		
		if (serverInactiveTime > this.timeout) {
			return new Date(serverLastCheck.getTime()-serverInactiveTime);			
		} else {
			this.serverLastCheck = new Date();
			return this.serverLastCheck;
		}				
	}
	
	/**
	 * Closes the given socket session ID the communications with
	 * the destination.
	 * 
	 * @param sessionUuid
	 *            the socket session ID to close
	 */
	public void destroyClientSession(UUID sessionUuid)
	{
		ClientSession clientSession = clientSessionMap.remove(sessionUuid);
		if (clientSession != null)
			clientSession.destroy();

	}


	/**
	 * Creates a socket session for the given Uuid by opening the port
	 * configured for the given protocol.
	 *  
	 * @param sessionUuid - the socket session ID
	 * @param tunnelingProtocol - the protocol associated with this Uuid
	 * @return SocketSession or null if a socket cannot be opened
	 */
	public SocketSession createSocketSession(UUID sessionUuid, String tunnelingProtocol) {
		
		// First set the socket to open.  The One defined with the desired 
		// protocol.
		ClientTunnelProtocolConfig protocolConfig = this.protocolConfigSockets
				.get(tunnelingProtocol.toLowerCase());
		if (protocolConfig == null) {

			RequestType requestType = RequestType.CLOSE_SESSION;			
			String reason = _resources.getString("HttpTunnelClientImpl.client.request.configproblem", tunnelingProtocol);
			createExchange(requestType, sessionUuid, reason, null, deviceId);

			return null;
		}

		// Next, connect to the appropriate server port with the given port
		// number.
		int socketPort = protocolConfig.getSocketPort();
		Socket socket = openPort(socketPort);
		if (socket == null) {

			RequestType requestType = RequestType.CLOSE_SESSION;
			String reason = _resources.getString("HttpTunnelClientImpl.client.request.socketproblem", Integer.valueOf(socketPort));
			createExchange(requestType, sessionUuid, reason, null, deviceId);	
			
			return null;
		}

		SocketSession socketSession = getNewSocketSession(socket, tunnelingProtocol, sessionUuid, deviceId);
		
		return socketSession;
	}
	
	/**
	 * Creates a client/socket session.  This is accomplished by first 
	 * creating a socket session for the given Uuid and then mapping that
	 * socket session to a client session.
	 *  
	 * @param sessionUuid - the socket session ID
	 * @param tunnelingProtocol - the protocol associated with this Uuid
	 * @return UUID or null if a socket cannot be opened
	 */
	public UUID createClientSession(UUID sessionUuid, String tunnelingProtocol) {
		
		SocketSession socketSession = createSocketSession(sessionUuid, tunnelingProtocol);
		if ( socketSession == null )
			return null;
		
		return createClientSession(socketSession);
	}
	
	/**
	 * Creates a client/socket session.  This is accomplished by first 
	 * creating a socket session for the given socket and then mapping that
	 * socket session to a client session.
	 *  
	 * @param socket - the socket to use for this session
	 * @param tunnelingProtocol - the protocol associated with this session
	 * @return UUID of the new session
	 */
	public UUID createClientSession(Socket socket, String tunnelingProtocol) {
		
		SocketSession socketSession = new SocketSession(socket, tunnelingProtocol,
				this, deviceId);
		return createClientSession(socketSession);
	}
	
	/**
	 * Creates a client session and maps the given socket session to it.
	 *  
	 * @param socketSession - the socket session to use when opening this session
	 * @return UUID of the socket session
	 */
	public UUID createClientSession(SocketSession socketSession) {

		ClientSession clientSession = new ClientSession(httpClient, socketSession,
				this.destinationUri, deviceId);
		
		clientSessionMap.put(socketSession.getSocketSessionUuid(), clientSession);
		
		return socketSession.getSocketSessionUuid();
	}

	/**
	 * Adds a tunneling protocol configuration to the client.
	 *  
	 * @param tunnelProtocolConfig the tunneling protocol configurations to add
	 */
	public void addTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig)
	{
		if (tunnelProtocolConfig.getSocketType() == SocketType.SOCKET) {

			synchronized (lock) {
				protocolConfigSockets.put(tunnelProtocolConfig.getProtocol().toLowerCase(), tunnelProtocolConfig);

				if (this.tunnelExchangeExecutor != null) {
					// Register the configuration with the server already tunneling configurations
					String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
					String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
					createExchange(RequestType.SERVER_CONFIG_INIT, null,
							reason, tunnelingProtocol, deviceId);
				}
			}

		} else {

			try {

				protocolConfigServerSockets.put(tunnelProtocolConfig.getProtocol().toLowerCase(),
						tunnelProtocolConfig);
				ServerSocket serverSocket = openServerSocket(tunnelProtocolConfig.getSocketPort());
				ServerSocketSession ssSession = startServerSocketSession(serverSocket, tunnelProtocolConfig.getProtocol(), deviceId);
				serverSocketSessions.put(tunnelProtocolConfig.getProtocol().toLowerCase(), ssSession);

			} catch (IOException e) {

				String errMsg = _resources.getString("HttpTunnelClientImpl.error.port.open", Integer.toString(tunnelProtocolConfig.getSocketPort()));
				_logger.error(errMsg);
			}
		}
	}

	/**
	 * Remove the given tunnel configuration protocol
	 *
	 * @param tunnelProtocolConfig the tunneling protocol configurations to remove
	 */
	public void removeTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig)
	{
		if (tunnelProtocolConfig.getSocketType() == SocketType.SOCKET) {

			synchronized (lock) {
				protocolConfigSockets.remove(tunnelProtocolConfig.getProtocol().toLowerCase());

				if (this.tunnelExchangeExecutor != null) {
					// Unregister the configuration from the server
					String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
					String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
					createExchange(RequestType.SERVER_CONFIG_CLOSE, null,
							reason, tunnelingProtocol, deviceId);
				}
			}
		} else {
			protocolConfigServerSockets.remove(tunnelProtocolConfig.getProtocol().toLowerCase());
			removeServerSocketSession(serverSocketSessions, tunnelProtocolConfig.getProtocol().toLowerCase());
		}
	}

	public void setDeviceIdentification(String deviceId) {
		this.deviceId = deviceId;

	}

	/**
	 *  Callback to indicate that a client (socket) session closed
	 */
	@Override
	public void socketClosed(UUID sessionUuid, String theDeviceId) {

		destroyClientSession(sessionUuid);
		RequestType requestType = RequestType.CLOSE_SESSION;
		String reason = _resources.getString("HttpTunnelClientImpl.socket.closed");
		createExchange(requestType, sessionUuid, reason, null, deviceId);
	}

	/**
	 *  Log to indicate that a unknown host exception error occurred
	 */
	@Override
	public void logSocketUnknownHostException(String host) {

		String errMsg = _resources.getString("HttpTunnelClientImpl.error.unknownhost",
                host);
        _logger.error(errMsg);
	}

	/**
	 *  Log to indicate that a socket IO exception error occured
	 */
	@Override
	public void logSocketIOException(int socketPort, String host) {
		String errMsg = _resources.getString("HttpTunnelClientImpl.error.opening.socket",
                Integer.valueOf(socketPort), host);

        _logger.error(errMsg);
	}


	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}


	/**
	 * @return the httpClient
	 */
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}


	/**
	 * @return the destinationUri
	 */
	public String getListenURI() {
		return destinationUri;
	}


	/**
	 * @return the clientSessionMap
	 */
	public Map<UUID, ClientSession> getClientSessionMap() {
		return clientSessionMap;
	}


	/**
	 * @return the protocolConfigSockets
	 */
	public Map<String, ClientTunnelProtocolConfig> getProtocolConfigs() {
		return protocolConfigSockets;
	}


	/**
	 * @return the serverListener
	 */
	public ServerListener getServerListener() {
		return serverListener;
	}


	/**
	 * @return the HttpTunnelClientConfigs
	 */
	public HttpTunnelClientConfigs getHttpTunnelConfigs() {
		return httpTunnelConfigs;
	}

	public void sendExchange(TunnelExchange tunnelExchange, String theDeviceId) {

		// Start the exchange with the server
		PushExchange pushExchange = new PushExchange(this.httpClient,
				tunnelExchange, this.destinationUri, this.httpTunnelConfigs
						.getDeviceName(), theDeviceId, this);
		tunnelExchangeExecutor.execute(pushExchange);
	}

	public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String theDeviceId) {
		//Hook for the Server
		//Already established new Session with Server
		return createClientSession(socket, tunnelingProtocol);
	}

	public ServerListener getNewServerListener() {
		return new ServerListener(this, deviceId);
	}

	/**
	 * Creates a Tunnel Exchange that will be sent via a PushExchange
	 * @param requestType
	 * @param sessionUuid
	 * @param reason
	 * @param tunnelingProtocol
	 * @param theDeviceId
	 */
	public void createExchange(RequestType requestType, UUID sessionUuid,
			String reason, String tunnelingProtocol, String theDeviceId) {
		// Notify the destination
		TunnelExchange serverExchange = new TunnelExchange(
				requestType, sessionUuid, reason, tunnelingProtocol);
		sendExchange(serverExchange, theDeviceId);

	}

}
