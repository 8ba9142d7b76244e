/*
 * Relays data read from a local socket to the tunnel server. run builds one POST with the session
 * ID, a DEVICE_SEND_DATA request type and the device ID, and while active reads a chunk, attaches
 * it as the POST body and sends it. previousMsgSent links the loop to httpOkResponse: it is
 * cleared once a chunk is attached and set again only on a 200. So after a null response or
 * another status, the same body is resent instead of reading the socket again. stopPushing clears
 * active, wakes any wait on the lock and aborts the request.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushData extends AbstractClientThread {
	/**
	 * Logger instance.
	 */
	private static Logger _logger = LoggerFactory.getLogger(PushData.class);

	/**
	 * Gets an instance of the resources.
	 */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	/**
	 * HTTP push request.
	 */
	private HttpPost sendRequest;

	/**
	 * Client session details.
	 */
	private ClientSession callback;

	/**
	 * Device ID.
	 */
	private String deviceId;
	
	/**
	 * Boolean to track if the previous message was sent to the server. The
	 * idea is if we have to retry to send the data to the server, we do not
	 * have to re-read data from the socket.
	 */
	private boolean previousMsgSent;
	
	/**
	 * Active flag.
	 */
	private volatile boolean active;

	/**
	 * Constructor
	 * @param clientSession
	 * @param deviceId
	 */
	public PushData(ClientSession clientSession, String deviceId) {
		callback = clientSession;
		this.deviceId = deviceId;
		active = true;
	}

	/**
	 * Stop pushing data.
	 */
	public void stopPushing() {
		active = false;
		lock.sessionNotify();
		if (sendRequest != null) {
			sendRequest.abort();
		}
	}

	@Override
	public void run() {
		// Starts true so the first pass reads from the socket.
		previousMsgSent = true;
		// initialize the request
		sendRequest = new HttpPost(callback.getUri());
		sendRequest.addHeader("SessionID", callback.getSessionUuid().toString());
		sendRequest.addHeader("ConnectionRequest", RequestType.DEVICE_SEND_DATA.toString());
		sendRequest.addHeader("DeviceId", deviceId);
		
		// push data loop
		while (active) {
			if (previousMsgSent) {
				byte[] sendData = callback.getSocketSession().getData();
				// A null read attaches nothing; the loop tries to read again while active.
				if (sendData == null) {
					continue;
				}
				ByteArrayEntity sendEntity = new ByteArrayEntity(sendData);
				sendRequest.setEntity(sendEntity);
				
				// For example, if the server answers 500, this stays false, httpOtherResponse
				// waits, and the next pass posts the same bytes again; only a 200 lets a pass read
				// new data.
				previousMsgSent = false;
			}
			CloseableHttpResponse sendResponse = executeRequest(callback.getHttpClient(), sendRequest);
			
			if (sendResponse == null) {
				nullResponse();
				continue;
			}
			if (sendResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpOtherResponse(sendResponse);
			} else {
				httpOkResponse(sendResponse);
			}
			
			closeResponse(sendResponse);
		}

		String infoMsg = _resources.getString("PushData.stop.pushingdata", callback.getSessionUuid());
		_logger.info(infoMsg);
	}
	
	@Override
	protected void nullResponse() {
		// wait
		if(!sendRequest.isAborted()){
			// Skipped after stopPushing aborts the request, so shutdown is not delayed by a wait.
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	protected void httpOtherResponse(CloseableHttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		String statusMsg = response.getStatusLine().getReasonPhrase();
		String infoMsg = _resources.getString("PushData.server.bad.response", statusCode, statusMsg);
		_logger.info(infoMsg);
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(CloseableHttpResponse response) {
		// Lets the next pass read fresh socket data.
		previousMsgSent = true;
	}

	@Override
	public void logResponseCloseException(){
		String warnMsg = _resources.getString("PushData.warn.response.close");
		_logger.warn(warnMsg);
	}

	@Override
	public void logProtocolException(String eMessage) {
		// Guarded by active so an exception from the abort in stopPushing neither logs an error
		// nor waits before the loop ends.
		if (active) {
			String errMsg = _resources.getString("PushData.protocol.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logExecuteIOException(String eMessage) {
		if (active) {
			String errMsg = _resources.getString("PushData.error.server.request", callback.getSessionUuid(), eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError() {
		if (active) {
			String errMsg = _resources.getString("PushData.error.on.wait");
			_logger.error(errMsg);
		}
	}
}
