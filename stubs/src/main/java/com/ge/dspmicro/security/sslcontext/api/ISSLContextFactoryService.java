// Stand-in for the platform's SSL context factory API (stubs/): not the real thing.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the platform's SSL context factory API: only the member the tunnel client calls.
 */
public interface ISSLContextFactoryService {

	/**
	 * @return an SSL context for client connections
	 */
	SSLContext createClientSSLContext();
}
