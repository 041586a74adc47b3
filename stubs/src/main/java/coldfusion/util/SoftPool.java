// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

// A pool of reusable objects that the garbage collector may clear.
public class SoftPool {
	private final List<SoftReference<Object>> pool = new ArrayList<SoftReference<Object>>();

	public synchronized Object checkOut() {
		while (!pool.isEmpty()) {
			Object o = pool.remove(pool.size() - 1).get();
			if (o != null) return o;
		}
		return null;
	}

	public synchronized void checkIn(Object o) {
		pool.add(new SoftReference<Object>(o));
	}
}
