package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * What a {@link SessionTimeoutManager} asks about its sessions and tells of their timeout.
 */
public interface ISessionTimeoutManagerCallback {

	/**
	 * Called once when a session has timed out.
	 * @param id the session
	 */
	void sessionTimeout(String id);

	/**
	 * @param id the session
	 * @return the time of the session's last connection
	 */
	Date getSessionLastConnectionTime(String id);
}
