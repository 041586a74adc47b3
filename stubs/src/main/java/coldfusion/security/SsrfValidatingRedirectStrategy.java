// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

// Follows a redirect only to a target that the outbound allow-list allows.
public class SsrfValidatingRedirectStrategy extends DefaultRedirectStrategy {
	public SsrfValidatingRedirectStrategy() {
	}

	@Override
	public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		URI uri = super.getLocationURI(request, response, context);
		try {
			OutboundUrlAllowList.check(uri.toString());
		} catch (OutboundUrlNotAllowedException e) {
			throw new RedirectException("Redirect not allowed: " + e.getMessage());
		}
		return uri;
	}
}
