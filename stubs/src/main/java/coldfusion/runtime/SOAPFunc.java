// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class SOAPFunc {
	public static class XmlNotAnElementException extends ExpressionException {
		public XmlNotAnElementException() {
		}
	}

	public static class UnknownErrorException extends ExpressionException {
		public UnknownErrorException(String message) {
			super(message);
		}
	}

	public static class UnableToGetHeaderException extends ExpressionException {
		public UnableToGetHeaderException(String namespace, String name, String message) {
			super("{" + namespace + "}" + name + ": " + message);
		}
	}

	public static class UnableToGetXMLException extends ExpressionException {
		public UnableToGetXMLException(String message) {
			super(message);
		}
	}

	public static class NoEnvelopeException extends ExpressionException {
		public NoEnvelopeException(String message) {
			super(message);
		}
	}

	public static class NotInSOAPModeException extends ExpressionException {
		public NotInSOAPModeException(String message) {
			super(message);
		}
	}
}
