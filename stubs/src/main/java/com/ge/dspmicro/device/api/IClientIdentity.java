// Stand-in for the platform's device identity API (stubs/): not the real thing.
package com.ge.dspmicro.device.api;

/**
 * Stand-in for the platform's device identity API: only the members the tunnel client calls.
 */
public interface IClientIdentity {

	/**
	 * @return true once the device is enrolled and has a client id
	 */
	boolean isEnrolled();

	/**
	 * @return the device's client id, or null before enrollment
	 */
	String getClientId();
}
