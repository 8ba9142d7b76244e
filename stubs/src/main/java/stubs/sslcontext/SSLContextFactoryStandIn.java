// Stand-in for the platform's SSL context factory service (stubs/): not the real thing.
package stubs.sslcontext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the platform's SSL context factory. Client contexts trust the certificates of the
 * configured trust store (the stand-in tunnel server's key store) and nothing else.
 */
@Component(name = SSLContextFactoryStandIn.SERVICE_PID, configurationPolicy = ConfigurationPolicy.require)
public class SSLContextFactoryStandIn implements ISSLContextFactoryService {

	/** Configuration PID. */
	public static final String SERVICE_PID = "stubs.sslcontext";

	private String trustStore;
	private String trustStorePassword;

	/**
	 * OSGi DS callback.
	 * @param properties the component properties: trustStore (a PKCS12 file) and trustStorePassword
	 */
	@Activate
	public void activate(Map<String, ?> properties) {
		trustStore = String.valueOf(properties.get("trustStore"));
		trustStorePassword = String.valueOf(properties.get("trustStorePassword"));
	}

	@Override
	public SSLContext createClientSSLContext() {
		try (InputStream in = new FileInputStream(trustStore)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, trustStorePassword.toCharArray());
			// Only the certificates are trusted: copy them into a store of their own
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			for (String alias : Collections.list(keyStore.aliases())) {
				trusted.setCertificateEntry(alias, keyStore.getCertificate(alias));
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the client SSL context from " + trustStore, e);
		}
	}
}
