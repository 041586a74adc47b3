// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server;

public class ServiceException extends Exception {
	public ServiceException(Throwable cause) {
		super(cause);
	}
}
