package com.ge.dspmicro.httptunnel.client.impl;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Contains common methods between the PullData and PushData classes.
 */
public abstract class AbstractClientThread extends Thread {

	protected SessionLock lock = new SessionLock();
	protected int sessionWaitMillis = 5000;
	
	/**
	 * Simple wait/notify lock used by a session thread to wait until it is notified
	 * or the given wait time has elapsed.
	 */
	public class SessionLock {
		private boolean isWaiting = true;
		
		/**
		 * Returns after a single wait, whether it was notified, timed out or interrupted, because
		 * isWaiting is cleared before waiting and the loop then ends. It sets isWaiting back to
		 * true for the next call.
		 */
		public synchronized void sessionWait(long waitTimeMillis) {
			while(this.isWaiting) {		
				try {
					this.isWaiting = false;
					this.wait(waitTimeMillis);
				} catch (InterruptedException e) {
					// The interrupt is only logged, and the thread's interrupt status is not
					// restored.
					logWaitError();
				}
			}
			this.isWaiting = true;
		}
		
		public synchronized void sessionNotify(){
			isWaiting = false;
			this.notify();
		}
	}
	
	/**
	 * Executes the given {@link HttpRequestBase}, and then handles logging any exceptions
	 * @param httpClient {@link CloseableHttpClient} associated with the current session
	 * @param request {@link HttpRequestBase} to execute
	 * @return {@link CloseableHttpResponse}, or null if the request failed
	 */
	protected CloseableHttpResponse executeRequest(CloseableHttpClient httpClient, HttpRequestBase request) {
		// Stays null when execute throws, so callers must check for null before reading or closing
		// the response.
		CloseableHttpResponse response = null;
		
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			logProtocolException(e.getMessage());
		} catch (IOException e) {
			logExecuteIOException(e.getMessage());
		}
		
		return response;
	}
	
	protected abstract void nullResponse();
	
	/**
	 * Chain for <b>PullData</b>, implement <i>pushing</i> the HTTP response's data to the {@link SocketSession#clientOutput output stream}
	 * @param response
	 */
	protected abstract void httpOkResponse(CloseableHttpResponse response);
	
	/**
	 * Chain for <b>PullData</b>, implement for <i>all other</i> status codes
	 * @param response
	 */
	protected abstract void httpOtherResponse(CloseableHttpResponse response);
	
	/**
	 * The response must not be null. An IOException on close is only logged.
	 */
	public void closeResponse(CloseableHttpResponse response) {
		try {
			response.close();
		} catch (IOException e) {
			logResponseCloseException();
		}
	}
	
	public abstract void logWaitError();
	
	public abstract void logResponseCloseException();
	
	public abstract void logProtocolException(String message);
	
	public abstract void logExecuteIOException(String message);
}
