// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

// A component's metadata: attribute name -> value.
public class AttributeCollection extends HashMap<Object, Object> {
	public AttributeCollection() {
	}

	public AttributeCollection(Map m) {
		super(m);
	}
}
