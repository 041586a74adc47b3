// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

public class OutboundUrlNotAllowedException extends Exception {
	public OutboundUrlNotAllowedException(String url) {
		super(url);
	}
}
