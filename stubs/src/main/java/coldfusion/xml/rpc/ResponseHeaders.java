// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import java.util.ArrayList;
import java.util.List;

/** The SOAP response headers queued by the current thread's request. */
public class ResponseHeaders {
	private static final ThreadLocal<ResponseHeaders> current = new ThreadLocal<ResponseHeaders>();
	private final List<ResponseHeader> headers = new ArrayList<ResponseHeader>();

	public static ResponseHeaders getInstance() {
		ResponseHeaders h = current.get();
		if (h == null) {
			h = new ResponseHeaders();
			current.set(h);
		}
		return h;
	}

	public List<ResponseHeader> getResponseHeaders() {
		return headers;
	}

	public void addResponseHeader(String ns, String name, Object value, boolean mustUnderstand) {
		headers.add(new ResponseHeader(ns, name, value, mustUnderstand));
	}

	public void destroy() {
		current.remove();
	}
}
