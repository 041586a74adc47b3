// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class NeoException extends RuntimeException {
	protected String detail;

	public NeoException() {
	}

	public NeoException(String message) {
		super(message);
	}

	public String getDetail() {
		return detail;
	}
}
