// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.XmlRpcService;

import java.util.Map;

import org.w3c.dom.Document;

/** Generates, compiles and loads the stubs of a WSDL with one web service engine. */
public abstract class ServiceInfoGeneratorStrategy {
	protected XmlRpcService service;
	protected boolean saveJava;

	public ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
		this.service = service;
		this.saveJava = saveJava;
	}

	public abstract ServiceInfo generateServiceInfo(String name, String outputdir, String username, String password, String wsdl,
			Document wsdlDocument, String w2jargs, Map config);

	public abstract int getVersion();

	public static class ServiceStubDiscoveryException extends ApplicationException {
		private final String name, wsdl;

		public ServiceStubDiscoveryException(String name, String wsdl) {
			this.name = name;
			this.wsdl = wsdl;
		}

		public String getMessage() {
			return "No service stub found for " + name + " in " + wsdl;
		}
	}
}
