// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

import java.net.URI;

// The allow-list is the system property outbound.url.allowlist: a comma list of hosts, host:port
// pairs or URL prefixes (with "://"). Unset or empty, every URL is allowed.
public class OutboundUrlAllowList {
	public static final String PROPERTY = "outbound.url.allowlist";

	public static void check(String url) throws OutboundUrlNotAllowedException {
		String list = System.getProperty(PROPERTY);
		if (list == null || list.trim().length() == 0) return;
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			throw new OutboundUrlNotAllowedException(url);
		}
		String host = uri.getHost();
		int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
		for (String entry : list.split(",")) {
			entry = entry.trim();
			if (entry.length() == 0) continue;
			if (entry.contains("://")) {
				// A prefix matches up to a path, query or fragment boundary, so "http://a.com" does not allow
				// "http://a.com.evil.org".
				if (url.regionMatches(true, 0, entry, 0, entry.length()) && (entry.endsWith("/")
						|| url.length() == entry.length() || "/?#".indexOf(url.charAt(entry.length())) >= 0)) return;
			} else if (host != null) {
				int c = entry.lastIndexOf(':');
				if (c < 0 ? entry.equalsIgnoreCase(host)
						: entry.substring(0, c).equalsIgnoreCase(host) && entry.substring(c + 1).equals(String.valueOf(port))) return;
			}
		}
		throw new OutboundUrlNotAllowedException(url);
	}
}
