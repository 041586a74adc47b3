// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ListFunc {
	// Any character of delims separates elements; empty elements are skipped.
	public static List ListToArray(String list, String delims) {
		List l = new ArrayList();
		StringTokenizer st = new StringTokenizer(list, delims);
		while (st.hasMoreTokens()) l.add(st.nextToken());
		return l;
	}
}
