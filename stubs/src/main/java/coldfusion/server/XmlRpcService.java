// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server;

public interface XmlRpcService {
	String getClassPath();
}
