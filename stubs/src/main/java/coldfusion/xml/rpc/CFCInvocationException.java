// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

/** A failure of a published component (or of building it), carrying the cause. */
public class CFCInvocationException extends RuntimeException {
	public CFCInvocationException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}
}
