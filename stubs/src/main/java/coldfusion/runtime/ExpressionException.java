// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class ExpressionException extends NeoException {
	public ExpressionException() {
	}

	public ExpressionException(String message) {
		super(message);
	}
}
