package com.ge.dspmicro.httptunnel.client.impl;

/**
 * Service interface of the HTTP tunnel client.
 */
public interface IHttpTunnelClient {
}
