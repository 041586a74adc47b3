// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;

/** The fetched WSDL is not well-formed XML. */
public class BadWsdlXMLException extends ApplicationException {
	public BadWsdlXMLException(Throwable cause) {
		initCause(cause);
	}

	public String getMessage() {
		return String.valueOf(getCause());
	}
}
