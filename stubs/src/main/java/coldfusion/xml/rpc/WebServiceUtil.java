// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import java.net.URI;

/** Maps a component URL to its service name and back: /app/sub/Echo.cfc <-> app.sub.Echo. */
public class WebServiceUtil {
	public static String getServiceName(String url) {
		String path = URI.create(url).getPath();
		int cfc = path.indexOf(".cfc");
		if (cfc >= 0) {
			path = path.substring(0, cfc);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path.replace('/', '.');
	}

	public static String getCFCPathForEndpoint(String serviceName) {
		return serviceName.replace('.', '/') + ".cfc";
	}
}
