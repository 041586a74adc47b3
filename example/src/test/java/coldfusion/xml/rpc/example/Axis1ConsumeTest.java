/*
 * Tests the consuming side of the Axis 1 engine against components that the example host publishes
 * on a free loopback port. One host and its XmlRpcService start once for the whole class, with the
 * engine version set to "1", and a LoopbackProxy thread forwards HTTP requests and records each
 * request head. Helpers build config maps, fetch service proxies with their own stub package,
 * invoke stub methods by name through reflection, and capture what an action writes to standard
 * error. All tests share the host, the service and the proxy's list of heads.
 */
package coldfusion.xml.rpc.example;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SOAPFunc;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceInfoGeneratorStrategy;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.example.components.Axis1Echo;
import coldfusion.xml.rpc.module.AxisTransportClientProperties;
import coldfusion.xml.rpc.module.BadWSDL2JavaSwitchException;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.client.Stub;
import org.apache.axis.components.net.TransportClientPropertiesFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Consuming Axis 1 (rpc/encoded) services that the example host publishes, on an ephemeral loopback port. */
class Axis1ConsumeTest
{
	/**
	 * JUnit makes one folder for the class; the stubs go in it, and
	 * registersThroughTheAxis1Emitter walks it to find the generated locator.
	 */
	@TempDir
	static Path work;
	static ExampleHost host;
	static XmlRpcServiceImpl service;
	static LoopbackProxy loopbackProxy;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets Tomcat pick a free port; host.url reads the real one back through the
		// connector's local port.
		host = ExampleHost.start(0, work.resolve("settings").toFile(), work.resolve("stubs").toFile());
		service = host.getService();
		// Set after start and before any test runs, so every component the tests consume is
		// published by Axis 1.
		service.setWSEngineVersion("1");
		loopbackProxy = new LoopbackProxy();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Closing the server socket makes the pending accept throw, which ends the proxy thread's
		// loop.
		loopbackProxy.server.close();
		host.stop();
	}

	/**
	 * Takes the arguments in key, value pairs, so config("port", "X") gives {port=X}; an odd count
	 * throws ArrayIndexOutOfBoundsException when it reads i + 1.
	 */
	static Map config(String... keysAndValues)
	{
		Map config = new HashMap();
		for (int i = 0; i < keysAndValues.length; i += 2)
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		return config;
	}

	/** The proxy of a component's service, registered (once) with the Axis 1 engine; its own package keeps its classes apart. */
	static ServiceProxy proxy(String component, String... keysAndValues)
	{
		Map config = config(keysAndValues);
		// Put after the caller's pairs, so these two keys always override whatever the caller
		// passes.
		config.put("wsversion", "1");
		// For "Axis1Echo" this gives the package consume.axis1echo.
		config.put("wsdl2javaargs", "-p consume." + component.toLowerCase());
		return service.getWebServiceProxy(host.url("/" + component + ".cfc?wsdl"), config);
	}

	/**
	 * Calls the first public method with that name, whatever its parameter types; the target's
	 * exception is unwrapped so assertThrows sees the stub's own exception.
	 */
	static Object call(Object stub, String operation, Object... args) throws Throwable
	{
		for (Method m : stub.getClass().getMethods())
			if (m.getName().equals(operation))
				try
				{
					return m.invoke(stub, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
		throw new NoSuchMethodException(operation);
	}

	/**
	 * System.err is restored in finally; if the action throws, the exception propagates and no
	 * text is returned.
	 */
	static String stderr(Executable action) throws Throwable
	{
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setErr(new PrintStream(text, true));
		try
		{
			action.execute();
		}
		finally
		{
			System.setErr(err);
		}
		return text.toString();
	}

	/**
	 * The header value for a user and password, e.g. "pu:pw" gives "Basic cHU6cHc=".
	 */
	static String basic(String userAndPassword)
	{
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
	}

	static void assertContains(String text, String part)
	{
		assertTrue(text.contains(part), part + " not in " + text);
	}

	// With the Activator started, Axis 1's sender takes the per-call proxy; after clearing it goes direct.
	@Test
	void activatorMakesTheSenderUseThePerCallProxy() throws Throwable
	{
		// Checked before any call of this test, so the transport properties come from startup and
		// not from a per-call proxy.
		assertInstanceOf(AxisTransportClientProperties.class, TransportClientPropertiesFactory.create("http"));
		// A first lookup without proxy settings; the assertion of exactly one recorded head below
		// relies on only the echo POST going through the proxy.
		proxy("Axis1Echo");
		List<String> heads = loopbackProxy.heads;
		String port = String.valueOf(loopbackProxy.server.getLocalPort());
		ServiceProxy viaProxy = proxy("Axis1Echo", "proxyserver", "127.0.0.1", "proxyport", port, "proxyuser", "pu", "proxypassword", "pw");
		assertEquals("via", viaProxy.invoke("echo", new Object[] {"via"}));
		assertEquals(1, heads.size());
		// A proxied request names the absolute URI in its request line; the trailing space ends
		// the path right after .cfc.
		assertTrue(heads.get(0).startsWith("POST " + host.url("/Axis1Echo.cfc ")), heads.get(0));
		assertContains(heads.get(0), "Proxy-Authorization: " + basic("pu:pw"));
		Object stub = viaProxy.getStub();
		// Once cleared, the call goes direct, so the count of heads stays at one.
		service.clearProxyAuthentication(stub);
		assertEquals("direct", call(stub, "echo", "direct"));
		assertEquals(1, heads.size());
		// An empty user and a null password still route through the proxy (a second head) but send
		// no Proxy-Authorization.
		service.setProxyAuthentication(stub, "127.0.0.1", port, "", null);
		assertEquals("again", call(stub, "echo", "again"));
		assertEquals(2, heads.size());
		assertFalse(heads.get(1).contains("Proxy-Authorization"));
	}

	// The version comment chooses Axis 1; CFEmitter with the switches; <stubdir>/<name>_1; the locator; the error paths.
	@Test
	void registersThroughTheAxis1Emitter() throws Throwable
	{
		String wsdl = host.url("/Axis1Soap.cfc?wsdl");
		// The registration runs with a current FusionContext that has no page context; the finally
		// clears it so later tests see none.
		FusionContext.setCurrent(new FusionContext("/", null, null));
		try
		{
			service.registerWebService("axis1soap", wsdl, config("wsdl2javaargs", "-p consume.named"));
		}
		finally
		{
			FusionContext.setCurrent(null);
		}
		// The stubs land in <stubdir>/axis1soap_1, with the -p package as folders consume/named.
		assertTrue(Files.walk(work.resolve("stubs/axis1soap_1/consume/named")).anyMatch(p -> p.toString().endsWith("Locator.class")));
		assertInstanceOf(Stub.class, service.getWebServiceProxy("axis1soap", new HashMap()).getStub());
		// "-Z" is not a switch the emitter accepts, so registration fails with
		// BadWSDL2JavaSwitchException.
		assertThrows(BadWSDL2JavaSwitchException.class, () -> service.registerWebService("bad", wsdl, config("wsversion", "1", "wsdl2javaargs", "-Z")));
		// The same WSDL without its service element yields no locator.
		byte[] noService = new String(URI.create(wsdl).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8)
				.replaceAll("(?s)<wsdl:service .*</wsdl:service>", "").getBytes(StandardCharsets.UTF_8);
		// Serves the stripped WSDL for any path; the greedy (?s) pattern removes everything from
		// the first <wsdl:service to the last </wsdl:service>.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, noService.length);
			exchange.getResponseBody().write(noService);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/noservice.wsdl";
			assertThrows(ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException.class,
					() -> service.registerWebService("noservice", url, config("wsversion", "1", "wsdl2javaargs", "-p consume.none")));
		}
		finally
		{
			// Stops at once, with no delay for open exchanges.
			server.stop(0);
		}
	}

	// The proxy Axis1ServiceInfo builds reaches the component, wrappers included; credentials; an unknown port.
	@Test
	void proxyInvokesThePublishedComponent() throws Throwable
	{
		ServiceProxy echo = proxy("Axis1Echo");
		// Reset first, so the non-null check proves this very call reached a component instance.
		Axis1Echo.last = null;
		assertEquals("hi", echo.invoke("echo", new Object[] {"hi"}));
		assertNotNull(Axis1Echo.last);
		// Each pair is an operation suffix and a value sent as text; e.g. "Long", "42" calls
		// echoLong and must come back as a CFLong whose text is "42".
		for (String[] t : new String[][] {{"Integer", "7"}, {"Long", "42"}, {"Double", "1.5"}, {"Boolean", "true"}})
		{
			Object back = echo.invoke("echo" + t[0], new Object[] {t[1]});
			assertEquals("CF" + t[0], back.getClass().getSimpleName());
			assertEquals(t[1], back.toString());
		}
		// An unknown port name fails while the proxy is built, not at invoke.
		assertThrows(ServiceInfo.BadPortException.class, () -> proxy("Axis1Echo", "port", "NoSuchPort"));
	}

	// The Axis 1 stub helpers on a stub of a published component.
	@Test
	void stubHelpers() throws Throwable
	{
		Object stub = proxy("Axis1Soap").getStub();
		// Before the stub has made any call, neither the request nor the response can be read.
		assertContains(assertThrows(SOAPFunc.UnableToGetXMLException.class, () -> service._getSOAPRequestUsingProxy(stub)).getMessage(),
				"not been initialized");
		assertContains(assertThrows(SOAPFunc.UnableToGetXMLException.class, () -> service._getSOAPResponse(stub)).getMessage(),
				"not been initialized");
		Document xml = (Document) XmlProcessor.parse("<h:doc xmlns:h=\"urn:h\"><h:v>three</h:v></h:doc>", false);
		service.addSOAPRequestHeader(stub, "urn:h", "plain", "one", false);
		// With a null namespace and name, the XML header is found later under its element's own
		// namespace and name, urn:h and doc.
		service.addSOAPRequestHeader(stub, null, null, new XmlNodeList(xml, true), false);
		// A text node is not an element, so it cannot be a header.
		assertThrows(SOAPFunc.XmlNotAnElementException.class,
				() -> service.addSOAPRequestHeader(stub, "urn:h", "text", new XmlNodeList(xml.createTextNode("x"), true), false));
		assertEquals("one", call(stub, "requestHeader", "urn:h", "plain", false));
		assertContains((String) call(stub, "requestHeader", "urn:h", "doc", true), "<h:v>three</h:v>");
		// A missing header comes back as an empty string, not null.
		assertEquals("", call(stub, "requestHeader", "urn:h", "missing", false));

		// The last request made was the lookup of "missing", so its name parameter holds that
		// value.
		Document request = (Document) service._getSOAPRequestUsingProxy(stub).getFirstNode();
		assertEquals("missing", request.getElementsByTagNameNS("*", "name").item(0).getTextContent());
		Document response = (Document) service._getSOAPResponse(stub).getFirstNode();
		assertEquals(1, response.getElementsByTagNameNS("*", "requestHeaderResponse").getLength());
		// logInfoMessage writes to standard error, captured here to check the proxy class and
		// endpoint it reports.
		assertContains(stderr(() -> service.logInfoMessage(stub)), "Axis1ServiceProxy.usingAxis1 " + host.url("/Axis1Soap.cfc"));

		// A mustUnderstand header goes out marked so; no handler of the Axis 1 server understands it, so Axis refuses the call.
		service.addSOAPRequestHeader(stub, "urn:h", "must", "two", true);
		// The call fails, but the request is still kept on the stub, as the lines below read it.
		assertContains(assertThrows(Exception.class, () -> call(stub, "requestHeader", "urn:h", "must", false)).getMessage(),
				"Did not understand \"MustUnderstand\" header(s):{urn:h}must");
		Element must = (Element) ((Document) service._getSOAPRequestUsingProxy(stub).getFirstNode()).getElementsByTagNameNS("urn:h", "must").item(0);
		// The attribute is in the SOAP 1.1 envelope namespace, with the value "1".
		assertEquals("1", must.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand"));

		// The probe adds its response headers with mustUnderstand false, so this Axis 1 client
		// accepts them.
		Object probe = proxy("Axis1ConsumeProbe").getStub();
		assertEquals("x", call(probe, "withHeaders", "x"));
		assertEquals("x", service.getSOAPResponseHeader(probe, "urn:probe", "note", false));
		assertEquals("x", ((Document) service.getSOAPResponseHeader(probe, "urn:probe", "info", true)).getDocumentElement().getTextContent().trim());
		assertEquals("", service.getSOAPResponseHeader(probe, "urn:probe", "missing", false));
		service.setUserNameAndPassword(probe, "who", "pw");
		assertEquals(basic("who:pw"), call(probe, "authorization"));
		// A 500 ms timeout against a 5000 ms sleep must fail with "timed out".
		service.setTimeOut(probe, 500);
		assertContains(assertThrows(Exception.class, () -> call(probe, "slow", 5000)).toString(), "timed out");
	}

	/** A port object of a JAX-WS client: only its request context. */
	public static class JaxWsPort
	{
		/**
		 * Returned by reference, so the test reads exactly what the helpers put in.
		 */
		final Map<String, Object> context = new HashMap<String, Object>();

		public Map<String, Object> getRequestContext()
		{
			return context;
		}
	}

	// The JAX-WS helpers set and clear their keys in the request context; a non-numeric proxy port only logs.
	@Test
	void jaxWsRequestContext() throws Throwable
	{
		JaxWsPort port = new JaxWsPort();
		String pipe = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.";
		service.setUserNameAndPassword3(port, "u", "p");
		service.setTimeOut3(port, 1500);
		service.setProxyAuthentication3(port, "127.0.0.1", "3128", "pu", "pw");
		// Both timeouts are stored as the Integer 1500, and the proxy port is parsed to the
		// Integer 3128.
		assertEquals(Map.of("jakarta.xml.ws.security.auth.username", "u", "jakarta.xml.ws.security.auth.password", "p",
				"com.sun.xml.ws.connect.timeout", 1500, "com.sun.xml.ws.request.timeout", 1500, pipe + "proxyHost", "127.0.0.1",
				pipe + "proxyPort", 3128, pipe + "proxyUser", "pu", pipe + "proxyPassword", "pw"), port.context);
		service.clearProxyAuthentication3(port);
		// Four keys are left: the user, the password and the two timeouts.
		assertEquals(4, port.context.size());
		assertFalse(port.context.containsKey(pipe + "proxyHost"));
		assertContains(stderr(() -> service.setProxyAuthentication3(port, "proxy.test", "x", "pu", "pw")), "Failed to set CXF proxy authentication");
		assertEquals("proxy.test", port.context.get(pipe + "proxyHost"));
		// 4 + 1: only proxyHost is stored before the port fails to parse; port, user and password
		// stay out.
		assertEquals(5, port.context.size());
	}

	/** A forwarding HTTP proxy on loopback, one connection at a time on a daemon thread: it records each request head. */
	static class LoopbackProxy extends Thread
	{
		/**
		 * Port 0 on loopback with a backlog of 5; bound before the thread starts, so tests can
		 * read its port at once.
		 */
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final List<String> heads = new CopyOnWriteArrayList<String>();

		LoopbackProxy() throws IOException
		{
			// If no client connects for two minutes, accept throws an IOException and the thread
			// ends.
			server.setSoTimeout(120000);
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				// Each connection is relayed completely before the next accept, and its socket is
				// closed afterwards.
				while (true)
					try (Socket client = server.accept())
					{
						relay(client);
					}
			}
			catch (IOException closedOrIdle)
			{
			}
		}

		private void relay(Socket client) throws IOException
		{
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reads byte by byte up to the blank line that ends the head, or until end of stream.
			for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0;)
				head.append((char) b);
			heads.add(head.toString());
			Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
			// The body length comes from Content-Length, matched case-insensitively; without that
			// header no body is read.
			byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
			URI target = URI.create(head.toString().split(" ")[1]);
			try (Socket server = new Socket(target.getHost(), target.getPort()))
			{
				// The head goes on unchanged, Proxy-Authorization included; ISO-8859-1 turns each
				// char back into the byte it was read from.
				server.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
				server.getOutputStream().write(body);
				// Copies the server's answer to the client until the server closes its stream.
				server.getInputStream().transferTo(client.getOutputStream());
			}
		}
	}
}
