/*
 * Checks that each request type's toString value, as sent in a header, maps back to the same type.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestTypeTest {

	@Test
	public void headerValueMapsBack() {
		for (RequestType type : RequestType.values()) {
			assertEquals(type, RequestType.getConnectionRequest(type.toString()));
		}
	}
}
