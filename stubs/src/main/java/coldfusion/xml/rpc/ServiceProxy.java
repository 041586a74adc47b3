// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.server.ServiceFactory;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * What a page calls a web service's operations on; this class serves the Axis 1 stubs (the
 * generated port objects). invoke applies the credentials, proxy and timeout (seconds) to the stub
 * through the XmlRpcService's stub helpers, calls the stub's public method of that name and returns
 * its result.
 */
public class ServiceProxy {
	public static boolean CF_WS_PRESERVE_DATA_TYPE = false;
	protected final Object stub;
	private final Method[] methods;
	private String username, password, proxyServer, proxyPort, proxyUser, proxyPassword;
	private int timeout;

	public ServiceProxy(Object stub) {
		this(stub, stub.getClass().getMethods());
	}

	protected ServiceProxy(Object stub, Method[] methods) {
		this.stub = stub;
		this.methods = methods;
	}

	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	public void setProxyServer(String proxyServer) { this.proxyServer = proxyServer; }
	public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }
	public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
	public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
	public void setTimeout(int timeout) { this.timeout = timeout; }

	public Object getStub() {
		return stub;
	}

	/** Calls an operation (a method of the stub, by name, ignoring case) with these arguments. */
	public Object invoke(String operation, Object[] args) throws Exception {
		Method m = find(methods, operation, args.length);
		if (m == null) {
			m = find(methods, operation, 1);
		}
		if (m == null) {
			throw new NoSuchMethodException(operation);
		}
		if (username != null && username.length() > 0) {
			helper("setUserNameAndPassword", stub, username, password);
		}
		if (proxyServer != null && proxyServer.length() > 0) {
			helper("setProxyAuthentication", stub, proxyServer, proxyPort, proxyUser, proxyPassword);
		}
		if (timeout > 0) {
			helper("setTimeOut", stub, Long.valueOf(timeout * 1000L));
		}
		Object result;
		try {
			result = m.invoke(stub, params(m, args));
		} catch (InvocationTargetException e) {
			throw cause(e);
		}
		helper("logInfoMessage", stub);
		return result(result);
	}

	/** The names of the XmlRpcService's stub helpers end with this ("2" for Axis2). */
	protected String helperSuffix() {
		return "";
	}

	/** Arguments converted to the parameter types: a String becomes a primitive, its wrapper or a type with a String constructor. */
	protected Object[] params(Method m, Object[] args) throws Exception {
		Class[] types = m.getParameterTypes();
		if (types.length != args.length) {
			return args;
		}
		Object[] params = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = convert(args[i], types[i]);
		}
		return params;
	}

	protected Object result(Object result) throws Exception {
		return result;
	}

	protected static Object convert(Object arg, Class type) throws Exception {
		Class wrapper = MethodType.methodType(type).wrap().returnType();
		if (!(arg instanceof String) || wrapper == String.class) {
			return arg;
		}
		if (wrapper == type && MethodType.methodType(type).unwrap().returnType() == type) {
			// Neither a primitive nor its wrapper: a type built from its text (such as a generated Axis 1 simple type), else as it is.
			try {
				return type.getConstructor(String.class).newInstance(arg);
			} catch (NoSuchMethodException e) {
				return arg;
			}
		}
		return wrapper.getMethod("valueOf", String.class).invoke(null, arg);
	}

	protected static Method find(Method[] methods, String name, int arity) {
		for (Method m : methods) {
			if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == arity) {
				return m;
			}
		}
		return null;
	}

	private void helper(String name, Object... args) throws Exception {
		Object service = ServiceFactory.getXmlRpcService();
		Method m = find(service.getClass().getMethods(), name + helperSuffix(), args.length);
		try {
			m.invoke(service, args);
		} catch (InvocationTargetException e) {
			throw cause(e);
		}
	}

	private static Exception cause(InvocationTargetException e) {
		if (e.getCause() instanceof Error) {
			throw (Error) e.getCause();
		}
		return (Exception) e.getCause();
	}
}
