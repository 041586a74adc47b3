/*
 * Tests that the listener's endpoint references turn a dotted service name into a component URL on
 * the listener's own scheme and port, and that a listener with no port fails. Each listener is set
 * up through init with a transport of the given scheme, then given its port.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.TransportInDescription;
import org.junit.jupiter.api.Test;

class CFAxisServletListenerTest {

	/**
	 * A port of -1 leaves setPort uncalled, which the unknown-port test relies on.
	 */
	private static CFAxisServletListener listener(String scheme, int port) throws AxisFault {
		CFAxisServletListener listener = new CFAxisServletListener();
		listener.init(null, new TransportInDescription(scheme));
		if (port != -1) listener.setPort(port);
		return listener;
	}

	/**
	 * Only the first endpoint reference is read; the first test checks that a plain name yields
	 * exactly one.
	 */
	private static String address(CFAxisServletListener listener, String serviceName) throws AxisFault {
		return listener.getEPRsForService(serviceName, "127.0.0.1")[0].getAddress();
	}

	@Test
	void endpointIsTheComponentUrlWithARepeatedDottedNameCollapsed() throws AxisFault {
		CFAxisServletListener http = listener("http", 8500);
		assertEquals(1, http.getEPRsForService("Echo", "127.0.0.1").length);
		// A one-part name maps to a file at the web root: Echo becomes /Echo.cfc.
		assertEquals("http://127.0.0.1:8500/Echo.cfc", address(http, "Echo"));
		// Axis2 asks with "service.endpoint", the endpoint named after the service.
		assertEquals("http://127.0.0.1:8500/app/sub/Echo.cfc", address(http, "app.sub.Echo.app.sub.EchoHttpSoap11Endpoint"));
		// A later part that only contains the first half is no repeat.
		assertEquals("http://127.0.0.1:8500/app/sub/myapp.cfc", address(http, "app.sub.myapp"));
		assertEquals("https://127.0.0.1:8443/app/sub/Echo.cfc", address(listener("https", 8443), "app.sub.Echo"));
	}

	@Test
	void unknownPortThrows() throws AxisFault {
		// With no port set, the fault message must name the scheme, here https.
		AxisFault fault = assertThrows(AxisFault.class, () -> listener("https", -1).getEPRsForService("a.b", "127.0.0.1"));
		assertTrue(fault.getMessage().contains("https"));
	}
}
