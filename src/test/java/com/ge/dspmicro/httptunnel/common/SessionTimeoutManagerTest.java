/*
 * Checks that a session whose last connection time stays fixed times out exactly once after the
 * 500 ms timeout, and that stopping the manager ends its thread.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SessionTimeoutManagerTest {

	@Test
	public void firesOnceAfterTheTimeoutAndNotBefore() throws Exception {
		final Date lastConnection = new Date();
		final AtomicInteger timeouts = new AtomicInteger();
		SessionTimeoutManager manager = new SessionTimeoutManager(new ISessionTimeoutManagerCallback() {
			@Override
			public void sessionTimeout(String id) {
				timeouts.incrementAndGet();
			}

			@Override
			public Date getSessionLastConnectionTime(String id) {
				return lastConnection;
			}
		}, 500L);
		manager.addSession("device");
		Thread thread = new Thread(manager);
		thread.start();

		// At 250 ms the idle time is still under the 500 ms timeout; checks run every 50 ms, a
		// tenth of it.
		Thread.sleep(250L);
		assertEquals(0, timeouts.get());
		// By 1000 ms the session has timed out and been dropped, so later checks do not report it
		// again.
		Thread.sleep(750L);
		assertEquals(1, timeouts.get());

		manager.stopSessionTimeoutManager();
		thread.join(1000L);
		assertEquals(false, thread.isAlive());
	}
}
