package coldfusion.xml.rpc.module;

import coldfusion.runtime.ApplicationException;

/**
 * The wsdl2javaargs of a web service hold a switch the generator does not accept.
 */
public class BadWSDL2JavaSwitchException extends ApplicationException {
	private final String reason;
	private final String w2jargs;

	public BadWSDL2JavaSwitchException(String message, String w2jargs) {
		this.reason = message;
		this.w2jargs = w2jargs;
	}

	public String getMessage() {
		return "Invalid wsdl2javaargs \"" + w2jargs + "\": " + reason;
	}
}
