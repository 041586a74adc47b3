// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

/** Stubs for a web service could not be generated or compiled. */
public class ServiceStubGenerationException extends RuntimeException {
	public ServiceStubGenerationException(String name, String wsdl, Throwable cause) {
		super("Cannot generate stubs for " + name + " from " + wsdl + ": " + cause, cause);
	}
}
