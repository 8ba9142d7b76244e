package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * One request of the tunnel protocol that is sent to the other side.
 */
public class TunnelExchange {

	private final RequestType requestType;
	private final UUID sessionUuid;
	private final String reason;
	private final String tunnelingProtocol;

	/**
	 * @param requestType the request
	 * @param sessionUuid the session it concerns, or null
	 * @param reason the reason text, or null
	 * @param tunnelingProtocol the protocol it concerns, or null
	 */
	public TunnelExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol) {
		this.requestType = requestType;
		this.sessionUuid = sessionUuid;
		this.reason = reason;
		this.tunnelingProtocol = tunnelingProtocol;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public String getReason() {
		return reason;
	}

	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}
}
