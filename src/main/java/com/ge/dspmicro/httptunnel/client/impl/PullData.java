/*
 * Relays data from the tunnel server to a local socket by long-polling. run builds one GET
 * carrying the session ID, a DEVICE_RECEIVE_DATA request type and the device ID, and sends that
 * same request on every pass while active is true. A 200 body is written whole to the session's
 * socket, and a 204 leads straight to a new poll. A null response or any other status waits up to
 * sessionWaitMillis on the inherited lock before retrying. stopPulling, called from another
 * thread, clears active, wakes that wait and aborts the in-flight GET so the loop ends promptly.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullData extends AbstractClientThread {
	/**
	 * Logger instance.
	 */
	private static Logger _logger = LoggerFactory.getLogger(PullData.class);

	/**
	 * Gets an instance of the resources.
	 */
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/**
	 * HTTP pull request.
	 */
	private HttpGet recRequest;
	
	/**
	 * Current client session.
	 */
	private ClientSession callback;

	/**
	 * Device ID.
	 */
	private String deviceId;
	
	/**
	 * Active flag.
	 */
	private volatile boolean active;

	/**
	 * Constructor
	 * @param clientSession
	 * @param deviceId
	 */
	public PullData(ClientSession clientSession, String deviceId) {
		callback = clientSession;
		this.deviceId = deviceId;
		active = true;
	}

	/**
	 * Stop pulling data.
	 */
	public void stopPulling() {
		// Cleared before the notify so the woken loop, and the log hooks guarded by active,
		// already see the stop; the field is volatile so the run thread reads the new value.
		active = false;
		lock.sessionNotify();
		// recRequest is only assigned once run starts, so it is still null if stop comes first.
		if (recRequest != null) {
			recRequest.abort();
		}
	}

	@Override
	public void run() {
		// initialize the request
		recRequest = new HttpGet(callback.getUri());
		recRequest.addHeader("SessionID", callback.getSessionUuid().toString());
		recRequest.addHeader("ConnectionRequest", RequestType.DEVICE_RECEIVE_DATA.toString());
		recRequest.addHeader("DeviceId", deviceId);
		
		// pull data loop
		while (active) {
			// The same GET object is reused each pass, so its headers are set only once above.
			CloseableHttpResponse recResponse = executeRequest(callback.getHttpClient(), recRequest);
			
			if (recResponse == null) {
				nullResponse();
				continue;
			}
			// A 204 means the server had nothing to deliver, so the loop polls again at once
			// without waiting.
			if (recResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				httpNoContentResponse(recResponse);
				continue;
			}
			if (recResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpOtherResponse(recResponse);
			} else {
				httpOkResponse(recResponse);
			}
			
			closeResponse(recResponse);
		}

		String infoMsg = _resources.getString("PullData.stop.pullingdata", callback.getSessionUuid());
		_logger.info(infoMsg);
	}
	
	@Override
	protected void nullResponse() {
		// wait on the monitor
		if(!recRequest.isAborted()){
			// An aborted request means stopPulling ran, so the wait is skipped and the loop exits
			// at its next check of active.
			lock.sessionWait(sessionWaitMillis);
		}
	}

	protected void httpNoContentResponse(CloseableHttpResponse response) {
		// do nothing
	}

	@Override
	protected void httpOtherResponse(CloseableHttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		String statusMsg = response.getStatusLine().getReasonPhrase();
		String infoMsg = _resources.getString("PullData.server.bad.response", statusCode, statusMsg);
		_logger.info(infoMsg);
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(CloseableHttpResponse response) {
		// write the entity content to the local socket
		try {
			writeData(callback.getSocketSession(), response.getEntity());
		} catch (IOException e) {
			String errMsg = _resources.getString("PullData.error.response.data");
			_logger.error(errMsg);
		}
	}
	
	/**
	 * Write data to the socket.
	 * @param socketSession
	 * @param entity
	 * @throws IOException
	 */
	protected void writeData(SocketSession socketSession, HttpEntity entity) throws IOException {
		// The entire body is read into memory first, so each response reaches the socket as one
		// block.
		byte[] recData = EntityUtils.toByteArray(entity);
		socketSession.writeOut(recData);
	}

	@Override
	public void logResponseCloseException() {
		String warnMsg = _resources.getString("PullData.warn.response.close");
		_logger.warn(warnMsg);
	}

	@Override
	public void logProtocolException(String eMessage) {
		// Only while active: after stopPulling, the abort of the in-flight request neither logs an
		// error here nor delays the exit with another wait.
		if (active) {
			String errMsg = _resources.getString("PullData.protocol.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logExecuteIOException(String eMessage) {
		if (active) {
			String errMsg = _resources.getString("PullData.error.server.request", callback.getSessionUuid(), eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError() {
		if (active) {
			String errMsg = _resources.getString("PullData.error.on.wait");
			_logger.error(errMsg);
		}
	}
}
