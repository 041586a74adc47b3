// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.util.SoftPool;

import java.util.HashMap;
import java.util.Map;

/**
 * A registered web service: the generated stub (or locator) class of each port (portMap), a pool
 * of stubs per port (stubs) and the default port (the first one of portMap).
 */
public abstract class ServiceInfo {
	protected final String name;
	protected String default_port;
	protected Map portMap;
	protected Map stubs = new HashMap();
	private String authtype;

	public ServiceInfo(String name, Map ports) {
		this.name = name;
		this.portMap = ports;
		for (Object port : ports.keySet()) {
			if (stubs.isEmpty()) {
				default_port = (String) port;
			}
			stubs.put(port, new SoftPool());
		}
	}

	public String getName() {
		return name;
	}

	public void cleanup() {
		stubs.clear();
	}

	public abstract ServiceProxy getServiceProxy(String port, CFUserCredential credential);

	public abstract Object getStub(String port);

	protected void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	protected boolean isNTLMAuth() {
		return "NTLM".equalsIgnoreCase(authtype);
	}

	/** The stub's public methods: its proxy invokes an operation by their names. */
	protected Object getParamInfo(String port, Object stub) {
		return stub.getClass().getMethods();
	}

	protected SoftPool getPool(String port) {
		return (SoftPool) stubs.get(port == null ? default_port : port);
	}

	public static class BadPortException extends RuntimeException {
		public BadPortException(String port) {
			super("Unknown port " + port);
		}
	}

	public static class ServiceStubInstantiationException extends RuntimeException {
		public ServiceStubInstantiationException(Throwable cause) {
			super(String.valueOf(cause), cause);
		}
	}
}
