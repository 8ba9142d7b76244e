// Stand-in for the platform's device identity service (stubs/): not the real thing.
package stubs.identity;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;

import com.ge.dspmicro.device.api.IClientIdentity;

import java.util.Map;

/**
 * Stand-in for the platform's device identity service. The device is enrolled once its
 * configuration gives a client id; a changed configuration applies while it runs.
 */
@Component(name = ClientIdentityStandIn.SERVICE_PID, configurationPolicy = ConfigurationPolicy.optional)
public class ClientIdentityStandIn implements IClientIdentity {

	/** Configuration PID. */
	public static final String SERVICE_PID = "stubs.identity";

	/** Configuration key of the client id. */
	public static final String PROPKEY_CLIENT_ID = "clientId";

	private volatile String clientId;

	/**
	 * OSGi DS callback for activation and for a changed configuration.
	 * @param properties the component properties
	 */
	@Activate
	@Modified
	public void configure(Map<String, ?> properties) {
		Object id = properties.get(PROPKEY_CLIENT_ID);
		clientId = (id == null || id.toString().isEmpty()) ? null : id.toString();
	}

	@Override
	public boolean isEnrolled() {
		return clientId != null;
	}

	@Override
	public String getClientId() {
		return clientId;
	}
}
