package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repeatedly posts a listen request and acts on the server's answer by opening or closing client
 * sessions. It runs until stopListening is called.
 */
public class ServerListener extends AbstractClientThread {
	/**
	 * Logger instance.
	 */
	private static Logger _logger = LoggerFactory.getLogger(ServerListener.class);

	/**
	 * Gets an instance of the resources.
	 */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	/**
	 * HTTP listen request.
	 */
	private HttpPost listenRequest;

	/**
	 * Service reference to the client implementation.
	 */
	private HttpTunnelClientImpl clientCallback;

	/**
	 * Device ID.
	 */
	private String deviceId;

	/**
	 * Active flag.
	 */
	private volatile boolean active;
	
	/**
	 * Reference time used to compute the server inactive time.
	 */
	private Date lastResponseTime;

	/*
	 * The total time the server has been inactive. It is increased on each
	 * failed executeRequest while the time since lastResponseTime stays below
	 * four wait periods, and reset to 0 otherwise.
	 */
	private long serverTotalTimeInactive = 0;
	
	/**
	 * Constructor
	 * @param clientCb
	 * @param deviceId
	 */
	public ServerListener(HttpTunnelClientImpl clientCb, String deviceId) {
		// active is volatile, so a stopListening call from another thread is seen by the listen
		// loop.
		active = true;

		// initialize the "lastResponseTime" variable
		lastResponseTime = new Date();
		
		this.deviceId = deviceId;
		clientCallback = clientCb;
		
		// print a convenient message to the user
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.started", clientCallback.getListenURI());
			_logger.debug(dbgMsg);
		}
	}

	/**
	 * Stop listening.
	 */
	public void stopListening() {
		// set active to false to quit loop
		active = false;
		
		// notify monitor in case we're waiting on it
		lock.sessionNotify();
		
		// abort the request
		if (listenRequest != null) {
			// Aborting makes an in-flight listen request fail, so the loop can re-check active
			// instead of staying blocked.
			listenRequest.abort();
		}
		
		// print a convenient message to the user:
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.stopped", clientCallback.getListenURI());
			_logger.debug(dbgMsg);
		}
	}

	@Override
	public void run() {
		// build the listen request
		String listenUri = clientCallback.getListenURI();
		listenRequest = new HttpPost(listenUri);
		listenRequest.addHeader("ConnectionRequest", RequestType.DEVICE_LISTEN.toString());
		listenRequest.addHeader("DeviceId", deviceId);

		// execute the listen loop
		while (active) {
			// print a convenient message to the user:
			if (_logger.isDebugEnabled()) {
				String dbgMsg = _resources.getString("ServerListener.send.listen.request", listenUri);
				_logger.debug(dbgMsg);
			}
			
			// execute the request
			CloseableHttpResponse listenResponse = executeRequest(clientCallback.getHttpClient(), listenRequest);
			
			// Called after every attempt, including those that returned no response.
			clientCallback.updateServerConnectTime();
			
			// check the response
			if (listenResponse == null) {
				nullResponse();
				continue;
			}
			if (listenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpOtherResponse(listenResponse);
			} else {
				httpOkResponse(listenResponse);
			}
			
			closeResponse(listenResponse);
		}

		// print a convenient message to the user:
		String infoMsg = _resources.getString("ServerListener.stop.server.listen");
		_logger.info(infoMsg);
	}

	@Override
	protected void nullResponse() {
		// wait on the monitor
		if(!listenRequest.isAborted()){
			Date currentTime = new Date();
			long timeDiff = currentTime.getTime() - lastResponseTime.getTime();
			// With a sessionWaitMillis of 5000, the limit is 20000 ms. A gap of 12000 ms adds
			// 12000 to the total, while a gap of 25000 ms resets it to 0.
			if(timeDiff < sessionWaitMillis * 4){
				serverTotalTimeInactive += timeDiff;
			}else{
				serverTotalTimeInactive = 0;
			}
			lastResponseTime = currentTime;
			// The wait runs only while the request is not aborted, so a stop is not delayed by a
			// full wait period.
			lock.sessionWait(sessionWaitMillis);
		}
	}
	
	/**
	 * Gets the accumulated server inactive time.
	 * 
	 * @return The total time the server has been offline in milliseconds (with
	 *         respect to the client).
	 */
	public long getServerInactiveTime(){
		// In milliseconds; it is 0 after a gap of four wait periods or more.
		return serverTotalTimeInactive;
	}

	@Override
	protected void httpOtherResponse(CloseableHttpResponse response) {
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.bad.response",
					response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			_logger.debug(dbgMsg);
		}
		// Back off one wait period after a non-200 status before listening again.
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(CloseableHttpResponse response) {
		// get the server response and check the ConnectionRequest
		String serverResponse = response.getFirstHeader("ServerResponse").getValue();
		RequestType requestType = RequestType.getConnectionRequest(serverResponse);
		UUID sessionUuid = UUID.fromString(response.getFirstHeader("SessionID").getValue());
		
		// Any type other than INIT_SESSION or CLOSE_SESSION is only logged, and the loop keeps
		// listening.
		switch (requestType) {
		case INIT_SESSION:
			initConnection(response, sessionUuid, serverResponse);
			break;
		case CLOSE_SESSION:
			closeConnection(response, sessionUuid, serverResponse);
			break;
		default:
			defaultCase();
			break;
		}
	}

	/**
	 * Do the initConnection case.
	 * @param response
	 * @param sessionUuid
	 * @param serverResponse
	 */
	protected void initConnection(CloseableHttpResponse response, UUID sessionUuid, String serverResponse) {
		// An INIT_SESSION reply must also carry a TunnelingProtocol header.
		String tunnelingProtocol = response.getFirstHeader("TunnelingProtocol").getValue();
		
		// initialize the connection
		clientCallback.createClientSession(sessionUuid, tunnelingProtocol);

		// print a convenient message to the user:
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.good.response", serverResponse, tunnelingProtocol);
			_logger.debug(dbgMsg);
		}
	}
	
	/**
	 * Do the closeConnection case.
	 * @param response
	 * @param sessionUuid
	 * @param serverResponse
	 */
	protected void closeConnection(CloseableHttpResponse response, UUID sessionUuid, String serverResponse) {
		// print a convenient message to the user:
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.close.connection");
			_logger.debug(dbgMsg);
		}
		
		// close the connection
		clientCallback.destroyClientSession(sessionUuid);
	}

	/**
	 * Do the default case
	 */
	protected void defaultCase() {
		String errMsg = _resources.getString("ServerListener.server.unrecognized.response");
		_logger.error(errMsg);
	}

	@Override
	public void logResponseCloseException() {
		String warnMsg = _resources.getString("ServerListener.error.closing.response");
		_logger.warn(warnMsg);
	}

	@Override
	public void logProtocolException(String eMessage) {
		// After a stop, errors from the aborted request are neither logged nor waited on, so the
		// thread ends promptly.
		if (active) {
			String errMsg = _resources.getString("ServerListener.protocol.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logExecuteIOException(String eMessage) {
		if (active) {
			String errMsg = _resources.getString("ServerListener.connection.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError() {
		// Errors raised while waiting are logged only while the listener is still active.
		if (active) {
			String errMsg = _resources.getString("ServerListener.error.reconnecting");
			_logger.error(errMsg);
		}
	}
}
