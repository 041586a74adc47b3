package coldfusion.xml.rpc.module;

import coldfusion.xml.rpc.CFUserCredential;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceProxy;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;

import org.apache.axis.client.Stub;

/**
 * ServiceInfo for Axis 1 stubs. Each port maps to the generated service locator that serves it.
 */
public class Axis1ServiceInfo extends ServiceInfo {

	public Axis1ServiceInfo(String name, Map ports) {
		super(name, ports);
	}

	@Override
	public ServiceProxy getServiceProxy(String port, CFUserCredential cfUserCredential) {
		String username = cfUserCredential.getUsername();

		ServiceProxy serviceProxy = new ServiceProxy(getStub(port));
		// Credentials go on the proxy only with a non-empty username.
		if (username != null && username.length() > 0) {
			serviceProxy.setUsername(username);
			serviceProxy.setPassword(cfUserCredential.getPassword());
		}
		return serviceProxy;
	}

	@Override
	public Stub getStub(String port) {
		// A null port means the default port.
		if (port == null) {
			port = default_port;
		}
		Class locator_clazz = (Class) portMap.get(port);
		if (locator_clazz == null) {
			throw new ServiceInfo.BadPortException(port);
		}
		try {
			// The locator's getPort hands a known port name to that port's getter, which builds the
			// stub bound to the port's address.
			Service locator = (Service) locator_clazz.getDeclaredConstructor().newInstance();
			return (Stub) locator.getPort(new QName(port), null);
		} catch (Exception ex) {
			throw new ServiceInfo.ServiceStubInstantiationException(ex);
		}
	}
}
