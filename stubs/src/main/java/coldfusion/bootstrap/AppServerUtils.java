// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.bootstrap;

public class AppServerUtils {
	// The kind of servlet container the host runs in; 0: none in particular.
	public static int getAppServerType() {
		return 0;
	}
}
