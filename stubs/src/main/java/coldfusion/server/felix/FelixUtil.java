// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
	// Withdraws the bundle's service registration, if it has one.
	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		if (registration != null) registration.unregister();
	}
}
