// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server;

// The host's service registry; the host part sets the XmlRpcService.
public class ServiceFactory {
	private static final SecurityService securityService = new SecurityService();
	private static volatile XmlRpcService xmlRpcService;

	public static SecurityService getSecurityService() {
		return securityService;
	}

	public static XmlRpcService getXmlRpcService() {
		return xmlRpcService;
	}

	public static void setXmlRpcService(XmlRpcService service) {
		xmlRpcService = service;
	}
}
