// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;

/** A component's style is not one of the allowed ones. */
public class InvalidWSDLStyleException extends ApplicationException {
	private final String style, path, allowed;

	public InvalidWSDLStyleException(String style, String path, String allowed) {
		this.style = style;
		this.path = path;
		this.allowed = allowed;
	}

	public String getMessage() {
		return "Invalid style " + style + " in " + path + " (allowed: " + allowed + ")";
	}
}
