// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

/** Per thread: the engine version ("1", "2", "3") the next registration must use, or null. */
public class ServiceProxyContext {
	private static final ThreadLocal<ServiceProxyContext> current = new ThreadLocal<ServiceProxyContext>();
	private String version;

	public static ServiceProxyContext getInstance() {
		ServiceProxyContext c = current.get();
		if (c == null) {
			c = new ServiceProxyContext();
			current.set(c);
		}
		return c;
	}

	public String getVersion() {
		return version;
	}

	public void clear() {
		version = null;
	}
}
