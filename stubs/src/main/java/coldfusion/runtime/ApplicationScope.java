// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

public class ApplicationScope {
	private final Map settings = new HashMap();

	public Map getApplicationSettingsMap() {
		return settings;
	}
}
