// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import java.util.Map;

/** A struct as a bean (a schema type of published components). */
public class StructDelegate {
	private Map map;

	public Map getMap() { return map; }
	public void setMap(Map map) { this.map = map; }
}
