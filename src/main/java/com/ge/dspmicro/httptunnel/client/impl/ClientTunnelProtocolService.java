/*
 * Declarative-services component that needs a factory configuration and turns it into a
 * ClientTunnelProtocolConfig, which getProtocolConfig exposes. On activation the component
 * properties are copied into a String table and parsed. On deactivation the config is dropped, so
 * getProtocolConfig returns null before activation and after deactivation. Validation errors
 * thrown by the config constructor propagate out of activate.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.client.api.IClientTunnelProtocol;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With configurationPolicy require, the component activates only once a configuration exists.
 * designateFactory allows several configurations, each giving its own instance.
 */
@Component(name = ClientTunnelProtocolService.SERVICE_PID,
		designateFactory = ClientTunnelProtocolService.Configuration.class,
		configurationPolicy = ConfigurationPolicy.require)
public class ClientTunnelProtocolService implements IClientTunnelProtocol {
	public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.client.protocol";

	private static Logger _logger = LoggerFactory.getLogger(ClientTunnelProtocolService.class);

	private ClientTunnelProtocolConfig tunnelProtocolConfig;

	@Activate
	public void activate(ComponentContext ctx) {

		this.setProperties(ctx);

		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		
		tunnelProtocolConfig = null;

		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	private void setProperties(ComponentContext ctx) {
		
		// Configuration properties of this component
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		
		// First clone the properties, because ComponentContext.getProperties() is unmodifiable
		Hashtable<String, String> tunnelProtocolProps = new Hashtable<String, String>();

		// Every property value, including non-string entries such as the numeric component id, is
		// turned into a string with toString, because the config class parses only strings.
		for (Enumeration<String> en = origDictionary.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			tunnelProtocolProps.put(key, origDictionary.get(key).toString());
		}

		tunnelProtocolConfig = new ClientTunnelProtocolConfig(tunnelProtocolProps);
	}

	@Override
	public ClientTunnelProtocolConfig getProtocolConfig() {

		return tunnelProtocolConfig;
	}

	@Meta.OCD(name = "%httpTunnelProtocol.name")
	interface Configuration {
		/**
		 * Because the ids reuse the config key constants, values entered in the metatype form
		 * arrive under the keys ClientTunnelProtocolConfig reads. The protocol defaults to "ssh".
		 */
		@Meta.AD(name = "%protocol.name", description = "%protocol.description", id = ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, required = true, deflt = "ssh")
		String protocol();

		@Meta.AD(name = "%socketPort.name", description = "%socketPort.description", id = ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, required = true)
		String socketPort();
	}
}
