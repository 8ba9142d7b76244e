package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import org.apache.http.Consts;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one tunnel exchange request to the server. It retries until a 200 arrives, cancelSend is
 * called or the client becomes inactive.
 */
public class PushExchange extends AbstractClientThread {
	/**
	 * Logger instance.
	 */
	private static Logger _logger = LoggerFactory.getLogger(PushExchange.class);

	/**
	 * Gets an instance of the resources.
	 */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/**
	 * Shared HTTP client.
	 */
	private CloseableHttpClient httpClient;

	/**
	 * Tunnel exchange data sent to the server.
	 */
	private TunnelExchange tunnelExchange;

	/**
	 * URI for the tunnelling server.
	 */
	private String uri;

	/**
	 * HTTP request instance.
	 */
	private HttpPost pushRequest;

	/**
	 * Active flag.
	 */
	private volatile boolean active;
	
	/**
	 * Boolean to track if the request was sent successfully.
	 */
	private boolean requestSent;
	
	/**
	 * Device name.
	 */
	private String deviceName;

	/**
	 * Device ID.
	 */
	private String deviceId;

	/**
	 * Service reference to the client implementation.
	 */
	private HttpTunnelClientImpl clientCallback;

	/**
	 * Constructor
	 * @param httpClient
	 * @param tunnelExchange
	 * @param uri
	 * @param deviceName
	 * @param deviceId
	 * @param clientCallback
	 */
	public PushExchange(CloseableHttpClient httpClient, TunnelExchange tunnelExchange,
			String uri, String deviceName, String deviceId, HttpTunnelClientImpl clientCallback) {
		this.httpClient = httpClient;
		this.tunnelExchange = tunnelExchange;
		this.uri = uri;
		this.deviceName = deviceName;
		this.deviceId = deviceId;
		this.clientCallback = clientCallback;
		active = true;
	}

	/**
	 * Cancel sending the tunnel exchange request.
	 */
	public void cancelSend(){
		// set the state to false
		active = false;
		// Wake any pending wait, then abort the in-flight post, so run returns without another
		// full wait.
		lock.sessionNotify();
		if(pushRequest != null){
			pushRequest.abort();
		}
	}

	@Override
	public void run() {
		// initialize the request
		pushRequest = new HttpPost(uri);
		pushRequest.addHeader("ConnectionRequest", tunnelExchange.getRequestType().toString());
		pushRequest.addHeader("DeviceName", deviceName);
		pushRequest.addHeader("DeviceId", deviceId);
				
		// add any specific information to the request
		if (deviceName != null) {
			pushRequest.addHeader("DeviceName", deviceName);
		}
		// The remaining headers are added only when the exchange carries a value for them.
		if (tunnelExchange.getSessionUuid() != null) {
			pushRequest.addHeader("SessionID", tunnelExchange.getSessionUuid().toString());
		}
		if (tunnelExchange.getTunnelingProtocol() != null) {
			pushRequest.addHeader("TunnelingProtocol", tunnelExchange.getTunnelingProtocol());
		}
		// also send the reason as a HTTP entity
		if (tunnelExchange.getReason() != null) {
			// The reason goes in the body as UTF-8 text; without a reason the POST has no entity.
			StringEntity listenEntity = new StringEntity(tunnelExchange.getReason(), Consts.UTF_8);
			pushRequest.setEntity(listenEntity);
		}
		
		// loop
		// while the request is not sent, active and the client is active
		requestSent = false;
		// Unlike the session threads, this loop ends after the first successful request, and it
		// also ends when the client shuts down.
		while (!requestSent && active && clientCallback.isActive()) {
			CloseableHttpResponse listenResponse = executeRequest(httpClient, pushRequest);
			
			if (listenResponse == null) {
				nullResponse();
				continue;
			}
			if (listenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpOtherResponse(listenResponse);
			} else {
				httpOkResponse(listenResponse);
			}
			
			// closeResponse runs before the loop condition is checked again, so the successful
			// response is closed as well.
			closeResponse(listenResponse);
		}
	}
	
	/**
	 * @return true once the server answered the request with a 200
	 */
	public boolean isRequestSent() {
		return requestSent;
	}

	@Override
	protected void nullResponse() {
		// wait
		if(!pushRequest.isAborted()){
			lock.sessionWait(sessionWaitMillis);
		}
	}
	
	@Override
	protected void httpOtherResponse(CloseableHttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		String statusMsg = response.getStatusLine().getReasonPhrase();
		String infoMsg = _resources.getString("HttpTunnelClientImpl.server.bad.response", statusCode, statusMsg);
		_logger.info(infoMsg);
		// Any reply, even an error status, counts as contact with the server.
		clientCallback.updateServerConnectTime();
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(CloseableHttpResponse response) {
		// set request sent parameter
		requestSent = true;
		clientCallback.updateServerConnectTime();
	}

	@Override
	public void logProtocolException(String eMessage){
		if (active) {
			String errMsg = _resources.getString("ServerListener.protocol.exception", eMessage);
			_logger.error(errMsg);
			// After a cancel, errors from the aborted post are neither logged nor waited on.
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError(){
		if(active){
			String errMsg = _resources.getString("ServerListener.error.reconnecting");
			_logger.error(errMsg);
		}
	}

	@Override
	public void logExecuteIOException(String eMessage){
		if (active) {
			String errMsg = _resources.getString("ServerListener.connection.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logResponseCloseException(){
		String warnMsg = _resources.getString("PushExchange.error.closing.response");
		_logger.warn(warnMsg);
	}
}
