package com.ge.dspmicro.httptunnel.client.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httptunnel.client.api.IClientTunnelProtocol;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the HTTP Tunneling Client Service.  The OSGi 
 * service registers as a HttpTunnelClient service.
 *
 */
@Component(
		name = "com.ge.dspmicro.httptunnel.client",
		designate = HttpTunnelClientService.Configuration.class,
    	configurationPolicy = ConfigurationPolicy.require,
		provide = IHttpTunnelClient.class,
		immediate = true
)
public class HttpTunnelClientService implements IHttpTunnelClient, Runnable {

	/** constants **/
    public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.client";
    
	// Text resources
	private static Logger _logger= LoggerFactory.getLogger(HttpTunnelClientService.class);	
	private static HttpTunnelResources _resources=HttpTunnelResources.getInstance();

	private Hashtable<String, String> httpTunnelProps;
	private HttpTunnelClientImpl tunnelClient = new HttpTunnelClientImpl();
	private Object lock = new Object();
	private IClientIdentity cloudIdentityService;
    private boolean active;
	private Thread worker;
	private ISSLContextFactoryService sslContextFactory;
    	
	/**
	 *  OSGi DS callback.  Activates the Tunneling Client.  Enumerates the
	 *  properties to influence how the client will operate.
	 * @param ctx
	 */
	@Activate
	public void activate(ComponentContext ctx)
	{
        active = true;
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		httpTunnelProps = new Hashtable<String, String>();
		
		Enumeration<String> en = origDictionary.keys();
		while(en.hasMoreElements()){
			String key = en.nextElement();
			httpTunnelProps.put(key, origDictionary.get(key).toString());
		}

		worker = new Thread(this);
		worker.start();

		if (_logger.isDebugEnabled())
		{
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName()
					+ " Service Started");
		}
	}

	/**
	 *
	 * This method's primary job is wait for the device identity.
     */
	@Override
	public void run()
    {
		//Without an identity we can do nothing
    	//which means we cannot continue tunneling here.
		//Wait until the device is enrolled or the service is deactivated.
  		String deviceId = null;
  		if(cloudIdentityService != null && !cloudIdentityService.isEnrolled()) {
    		String warnMsg = _resources.getString("HttpTunnelClientService.no.device.id");
			_logger.warn(warnMsg);
  		} 		
		while((cloudIdentityService!= null) && !cloudIdentityService.isEnrolled() && active) {		
			synchronized(lock) {
		    	try
		    	{
		    		lock.wait(30000L);
		    	}
		    	catch (InterruptedException e)
		    	{
		    		String errMsg = _resources.getString("HttpTunnelClientService.wait.error");
		    		_logger.error(errMsg);
		    	}
			}
    	}

		if(cloudIdentityService==null) {
			String warnMsg = _resources.getString("HttpTunnelClientService.cloud.identity.unregistered");
			_logger.warn(warnMsg);
			
			return; // it went away and went away badly
		} 	

		//Now we can finish initializing by starting up the tunnel client
		if(active) {
			deviceId = cloudIdentityService.getClientId();					
			tunnelClient.setDeviceIdentification(deviceId);	
			tunnelClient.setSslContext(this.sslContextFactory.createClientSSLContext());
	    	tunnelClient.init(httpTunnelProps);
		} 
	}

	/**
	 * OSGi Declarative Services callback.  Called when the service is modified.
	 * If no destination host is configured, then bring everything 
	 * down and start again; otherwise the change is not applied.
	 */
	@Modified
	public void modified(ComponentContext ctx)
	{
		HttpTunnelClientConfigs configs = this.tunnelClient.getHttpTunnelConfigs();
		if (configs != null && configs.getDestinationHost() == null) {
			deactivate(ctx);
			activate(ctx);
		}
		else {			
			String warnMsg = _resources.getString("HttpTunnelClientService.configs.modify");
			_logger.warn(warnMsg);
		}
	}

	/**
	 * OSGi Declarative Services callback.  Called when the service is deactivated.
	 * @param ctx
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx)
	{
		active = false;

		synchronized(lock) {
			this.lock.notifyAll();
		}
		
		tunnelClient.destroy();

		// The worker ends before a restart, and a client that it started after the destroy is destroyed too
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		tunnelClient.destroy();

		if (_logger.isDebugEnabled())
		{
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName()
					+ " Service Stopped");
		}
	}
	
	/**
	 * OSGi Declarative Services callback.  Called when a tunnel protocol service is added.
	 * @param tunnelProtocol the tunnel protocol configs to add/update
	 */
	@Reference(type='*')
	public void addTunnelProtocolConfig(IClientTunnelProtocol tunnelProtocol) 
	{		
		tunnelClient.addTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());		
	}
	
	
	/**
	 * OSGi Declarative Services callback.  Called when a tunnel protocol service is removed.
	 * @param tunnelProtocol the tunnel protocol to remove
	 */
	public void removeTunnelProtocolConfig(IClientTunnelProtocol tunnelProtocol) 
	{		
		tunnelClient.removeTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());		
	}

	/**
	 * OSGi DS set callback method for CloudClientIdentity
	 * @param cid
	 */
	@Reference
	public void setIdentityService(IClientIdentity cid)
	{
		this.cloudIdentityService = cid;	
	}

	/**
	 * OSGi DS unset callback method for CloudClientIdentity
	 * @param cid
	 */
	public void unsetIdentityService(IClientIdentity cid)
	{
		this.cloudIdentityService = null;
	}
	
	/**
	 * OSGi DS SSL Context Factory
	 * @param sslcf
	 */
	@Reference
	public void setSSLContext(ISSLContextFactoryService sslcf)
	{
		this.sslContextFactory = sslcf;
	}
	
	/**
	 * OSGi DS unset callback method for the SSL Context Factory
	 * 
	 * @param sslcf
	 */
	public void unsetSSLContext(ISSLContextFactoryService sslcf)
	{
		this.sslContextFactory = null;
	}

	// OSGi Declarative Services metatype annotations.
	@Meta.OCD(name = "%httpTunnelClient.name")
    interface Configuration {
    	@Meta.AD(
        	name="%deviceName.name", 
        	description="%deviceName.description",
            required=true, 
            id = "com.ge.dspmicro.httptunnel.client.device.name" )
        public String deviceName();

    	@Meta.AD(
        	name="%destinationHost.name", 
        	description="%destinationHost.description",
            required=true, 
            id = "com.ge.dspmicro.httptunnel.client.destination.host" )
        public String destinationHost();
    	
    	@Meta.AD(
            	name="%maxTotalConnections.name", 
            	description="%maxTotalConnections.description",
                required=true, 
                deflt = "20", 
            	id = "com.ge.dspmicro.httptunnel.client.maxTotalConnections") 
    	public String maxTotalConnections();

    	@Meta.AD(
            	name="%maxConnectionsPerRoute.name", 
            	description="%maxConnectionsPerRoute.description",
                required=true, 
                deflt = "10", 
            	id = "com.ge.dspmicro.httptunnel.client.maxConnectionsPerRoute") 
    	public String maxConnectionsPerRoute();
    	
    	@Meta.AD(
                name="%proxyHost.name", 
                description="%proxyHost.description",
                required=false, 
                id = "com.ge.dspmicro.httptunnel.client.proxy.host") 
        public String proxyHost();
    	
    	@Meta.AD(
                name="%proxyPort.name", 
                description="%proxyPort.description",
                required=false, 
                id = "com.ge.dspmicro.httptunnel.client.proxy.port") 
        public String proxyPort();
    }

}
