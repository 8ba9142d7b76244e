package com.ge.dspmicro.httptunnel.common;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches sessions while it runs: each is checked a tenth of the timeout apart, and once the time
 * since its last connection passes the timeout, the callback is told once and the session dropped.
 */
public class SessionTimeoutManager implements Runnable {

	private final ISessionTimeoutManagerCallback callback;
	private final long timeoutMillis;
	private final Set<String> sessions = new CopyOnWriteArraySet<String>();
	private final Object lock = new Object();
	private volatile boolean running = true;

	/**
	 * @param callback what is asked about the sessions and told of their timeout
	 * @param timeoutMillis the session timeout in milliseconds
	 */
	public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, long timeoutMillis) {
		this.callback = callback;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * @param id the session to watch
	 */
	public void addSession(String id) {
		sessions.add(id);
	}

	/**
	 * Stops watching and ends the running thread at once.
	 */
	public void stopSessionTimeoutManager() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (running) {
			for (String id : sessions) {
				long idleMillis = System.currentTimeMillis() - callback.getSessionLastConnectionTime(id).getTime();
				if (running && idleMillis > timeoutMillis && sessions.remove(id)) {
					callback.sessionTimeout(id);
				}
			}
			synchronized (lock) {
				try {
					if (running) {
						lock.wait(Math.max(1L, timeoutMillis / 10));
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
