// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server;

import java.util.HashMap;

// One named map of a service's settings, persisted by the service.
public class ConfigMap extends HashMap {
	public ConfigMap() {
	}

	public void init(Object service, String name) {
	}
}
