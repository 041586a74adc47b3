// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

public class Utils {
	public static String getServletPath(HttpServletRequest request) {
		String path = request.getServletPath();
		return request.getPathInfo() != null ? path + request.getPathInfo() : path;
	}

	public static File getCanonicalFile(String path) throws IOException {
		return new File(path).getCanonicalFile();
	}

	public static boolean checkSystemHTTPProxyIsSet() {
		return !isNullOrEmptyString(System.getProperty("http.proxyHost"));
	}

	public static boolean isNullOrEmptyString(String s) {
		return s == null || s.length() == 0;
	}
}
