// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable {
	public FastHashtable() {
	}
}
