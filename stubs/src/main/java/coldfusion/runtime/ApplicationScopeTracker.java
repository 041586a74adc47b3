// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApplicationScopeTracker {
	private static final Map<String, ApplicationScope> scopes = Collections.synchronizedMap(new HashMap<String, ApplicationScope>());

	public static ApplicationScope getApplicationScope(String name) {
		return scopes.computeIfAbsent(name, n -> new ApplicationScope());
	}
}
