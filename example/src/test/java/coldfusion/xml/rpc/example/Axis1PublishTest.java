/*
 * Publishes example components through the Axis 1 engine and checks the results over real HTTP. A
 * single ExampleHost starts once on an ephemeral loopback port, with its settings and stubs under
 * a JUnit temp directory, and is switched to engine version "1" before any test runs. Tests reach
 * it in two ways: through get and post, which send raw SOAP 1.1 envelopes, or through an Axis 1
 * client Call built by call. Most assertions are substring checks through assertContains, so they
 * depend on the exact text the engine writes. The host and service fields are static and shared by
 * every test.
 */
package coldfusion.xml.rpc.example;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.example.components.Axis1Doc;
import coldfusion.xml.rpc.example.components.Axis1Echo;
import coldfusion.xml.rpc.module.CFPrimitiveDeserializerFactory;
import coldfusion.xml.rpc.module.CFPrimitiveSerializerFactory;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.AxisProperties;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.server.AxisServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publishing components through the Axis 1 engine (engine version "1"), via the example host on an ephemeral loopback port. */
class Axis1PublishTest
{
	/**
	 * Namespace of the host's wrapper types, used for the QNames in primitives and the xsi:type in
	 * a raw request.
	 */
	static final String CF = "http://rpc.xml.coldfusion";
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * A static TempDir is created once for the class and injected before start runs, which places
	 * the settings file and stubs directory under it.
	 */
	@TempDir
	static Path work;
	static ExampleHost host;
	static XmlRpcServiceImpl service;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; host.url later builds every URL with the port
		// actually bound.
		host = ExampleHost.start(0, work.resolve("settings").toFile(), work.resolve("stubs").toFile());
		service = host.getService();
		// Switching the engine version here, after start, makes every test in this class go
		// through Axis 1.
		service.setWSEngineVersion("1");
	}

	@AfterAll
	static void stop() throws Exception
	{
		host.stop();
	}

	static HttpResponse<String> get(String path) throws Exception
	{
		// The status is not checked here; callers read statusCode themselves where a failure is
		// expected.
		return http.send(HttpRequest.newBuilder(URI.create(host.url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String header, String body) throws Exception
	{
		// The header argument is pasted into s:Header as raw XML, so an empty string yields an
		// empty header element; SOAPAction is sent as an empty quoted string.
		return http.send(HttpRequest.newBuilder(URI.create(host.url(path))).header("Content-Type", "text/xml; charset=UTF-8")
				.header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>")).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An rpc call of a component's operation with text arguments: the response body. */
	static String rpc(String path, String operation, String args) throws Exception
	{
		// For example, rpc(path, "echo", "<text>hi</text>") sends <e:echo
		// xmlns:e="urn:axis1"><text>hi</text></e:echo>; the body is returned whatever the status,
		// so faults can be checked by their text.
		return post(path, "", "<e:" + operation + " xmlns:e=\"urn:axis1\">" + args + "</e:" + operation + ">").body();
	}

	static Call call(String operation) throws Exception
	{
		// The operation namespace urn:axis1echo matches the targetNamespace that the wsdl test
		// expects for Axis1Echo.cfc.
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(host.url("/Axis1Echo.cfc"));
		call.setOperationName(new QName("urn:axis1echo", operation));
		return call;
	}

	static void assertContains(String text, String... parts)
	{
		// Each part is checked on its own, and a failure message names the missing part together
		// with the whole text.
		for (String part : parts)
			assertTrue(text.contains(part), part + " not in " + text);
	}

	// 1. ?wsdl: CFCProvider's WSDL in either style with the metadata's names; a given wsdlfile; an invalid style.
	@Test
	void wsdl() throws Exception
	{
		// Rpc/encoded WSDL for Axis1Echo, whose service, port, portType and binding names are all
		// derived from the component name, and whose location is the host URL.
		assertContains(get("/Axis1Echo.cfc?wsdl").body(), "WSDL created by", "targetNamespace=\"urn:axis1echo\"", "style=\"rpc\"",
				"use=\"encoded\"", "Echoes what it is sent (Axis 1).", "<wsdl:service name=\"Axis1EchoService\">",
				"<wsdl:port binding=\"impl:Axis1EchoBinding\" name=\"Axis1EchoPort\">", "<wsdl:portType name=\"Axis1EchoType\">",
				"<wsdl:binding name=\"Axis1EchoBinding\"", "location=\"" + host.url("/Axis1Echo.cfc") + "\"",
				"<complexType name=\"QueryBean\">", "<complexType name=\"Map\">", "<complexType name=\"CFInteger\">");
		// Axis1Doc gets document/literal, a namespace reversed from its package, and a location
		// that differs from the host URL.
		assertContains(get("/Axis1Doc.cfc?wsdl").body(), "targetNamespace=\"http://components.example.rpc.xml.coldfusion\"",
				"style=\"document\"", "use=\"literal\"", "<complexType name=\"DocumentQueryBean\">", "<complexType name=\"Map\">",
				"location=\"http://example.org/axis1doc\"");
		assertContains(get("/axis1doc/Axis1AppStyle.cfc?wsdl").body(), "style=\"document\"", "use=\"literal\"");
		assertContains(get("/Given.cfc?wsdl").body(), "Written by hand for Given.cfc.");
		// An invalid style is reported as an HTTP 500 whose body names the exception and the
		// component path.
		HttpResponse<String> bad = get("/Axis1BadStyle.cfc?wsdl");
		assertEquals(500, bad.statusCode());
		assertContains(bad.body(), "InvalidWSDLStyleException: Invalid style message in /Axis1BadStyle.cfc");
	}

	// 2. A call in both styles on a skeleton built by CFCHandler and released afterwards; returnQName; the faults.
	@Test
	void call() throws Exception
	{
		// A call flag shows a page context was present during the call, while the reflected
		// private field below must be null on Axis1Echo.last afterwards.
		assertContains(rpc("/Axis1Echo.cfc", "echo", "<text>hi</text>"), ">hi</echoReturn>");
		assertTrue(Axis1Echo.hadPageContext);
		Field pageContext = CFComponentSkeleton.class.getDeclaredField("pageContext");
		pageContext.setAccessible(true);
		assertNull(pageContext.get(Axis1Echo.last));
		// Document/literal call: the operation element is in the component's namespace with
		// unqualified children, and 2 plus 3 gives addReturn 5.
		assertContains(post("/Axis1Doc.cfc", "", "<add xmlns=\"http://components.example.rpc.xml.coldfusion\"><a>2</a><b>3</b></add>").body(),
				"<addReturn>5</addReturn>");
		assertContains(rpc("/Axis1Echo.cfc", "serviceProperty", "<name>echo</name>"), ">echoed</servicePropertyReturn>");
		// A component that throws answers with 500, and its faultstring wraps the
		// IllegalStateException in CFCInvocationException.
		HttpResponse<String> fail = post("/Axis1Echo.cfc", "", "<e:fail xmlns:e=\"urn:axis1\"><reason>boom</reason></e:fail>");
		assertEquals(500, fail.statusCode());
		assertContains(fail.body(), "<faultstring>coldfusion.xml.rpc.CFCInvocationException: java.lang.IllegalStateException: boom</faultstring>");
		// A component whose skeleton cannot be built answers with a fault carrying the
		// skeletonError key.
		assertContains(rpc("/Axis1Broken.cfc", "hello", "<name>x</name>"), "<faultstring>CFCHandler.skeletonError",
				"coldfusion.xml.rpc.CFCInvocationException");
	}

	// 3. The host's wrappers travel as http://rpc.xml.coldfusion types and come back as wrappers, their text kept.
	@Test
	void primitives() throws Exception
	{
		// Each wrapper pairs a value with its text, such as 7 with "007"; the round trip must
		// return the same class and an equal toString.
		Object[] values = {new CFBoolean("TRUE", true), new CFInteger(7, "007"), new CFLong(42L, "0042"), new CFDouble(1.5, "1.50")};
		for (Object value : values)
		{
			// For CFInteger the QName is (CF, "CFInteger") and substring(2) gives the operation
			// echoInteger.
			String type = value.getClass().getSimpleName();
			QName qn = new QName(CF, type);
			Call call = call("echo" + type.substring(2));
			// Registers the host's serializer and deserializer factories for this wrapper class
			// under its CF QName on this Call.
			call.registerTypeMapping(value.getClass(), qn, CFPrimitiveSerializerFactory.class, CFPrimitiveDeserializerFactory.class);
			Object back = call.invoke(new Object[] {value});
			assertSame(value.getClass(), back.getClass());
			assertEquals(value.toString(), back.toString());
		}
		// A raw request with xsi:type c:CFInteger and text 007 must come back typed CFInteger with
		// 007 kept, not 7.
		assertContains(rpc("/Axis1Echo.cfc", "echoInteger", "<value xmlns:c=\"" + CF + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:type=\"c:CFInteger\">007</value>"), ":CFInteger\" xmlns:", "\"" + CF + "\">007</echoIntegerReturn>");
		// The host named the bundle's client config before the Axis 1 servlet started, and CFAxisServlet kept it.
		assertEquals("client-config.wsdd", AxisProperties.getProperty("axis.ClientConfigFile"));
	}

	// 4. SOAPMonitor prints the request and the response of an exchange.
	@Test
	void monitor() throws Exception
	{
		// The original stream is restored in finally so that later tests do not print into the
		// buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			rpc("/Axis1Echo.cfc", "echo", "<text>monitored</text>");
		}
		finally
		{
			System.setOut(out);
		}
		// The monitor's output must hold both the request and the response of the exchange, each
		// under its marker.
		assertContains(printed.toString(), ":::SOAP Request:::", "<text>monitored</text>", ":::SOAP Response:::", ">monitored</echoReturn>");
	}

	// 5. The SOAP functions inside a published method.
	@Test
	void soapFunctions() throws Exception
	{
		// Outside a request the service reports no SOAP request.
		assertFalse(service._isSOAPRequest());
		assertContains(rpc("/Axis1Soap.cfc", "isSOAPRequest", ""), ">true</isSOAPRequestReturn>");
		// The request XML returned as a string arrives escaped inside the return element.
		assertContains(rpc("/Axis1Soap.cfc", "soapRequest", ""), "Envelope", "soapRequest xmlns:e=&quot;urn:axis1&quot;");
		String header = "<ex:note xmlns:ex=\"urn:example\">hello header</ex:note>";
		String args = "<namespace>urn:example</namespace><name>note</name><asXML>";
		String op = "<e:requestHeader xmlns:e=\"urn:axis1\">";
		// With asXML false the header's text is returned; with true, the escaped element itself is
		// returned.
		assertContains(post("/Axis1Soap.cfc", header, op + args + "false</asXML></e:requestHeader>").body(), ">hello header</requestHeaderReturn>");
		assertContains(post("/Axis1Soap.cfc", header, op + args + "true</asXML></e:requestHeader>").body(),
				"&lt;ex:note xmlns:ex=&quot;urn:example&quot;&gt;hello header&lt;/ex:note&gt;</requestHeaderReturn>");
		// Replacing "note" with "none" asks for a header that was not sent, so the return element
		// is empty.
		assertContains(rpc("/Axis1Soap.cfc", "requestHeader", args.replace("note", "none") + "false</asXML>"), "></requestHeaderReturn>");
		assertContains(rpc("/Axis1Soap.cfc", "withHeaders", "<text>hey</text>"), "<soapenv:Header>", "soapenv:mustUnderstand=\"1\"",
				">hey</ns1:note>", "<ex:info xmlns:ex=\"urn:example\"", "<ex:text>hey</ex:text>");
	}

	// 6. The host's reflective helpers on the example's classes.
	@Test
	void reflectiveHelpers() throws Exception
	{
		// The reader built for the class supplies echo's parameter name, "text".
		Object reader = service.getParamReaderInstance(Axis1Echo.class);
		assertArrayEquals(new String[] {"text"}, service.getParameterNames(reader, Axis1Echo.class.getMethod("echo", String.class)));
		assertEquals("http://components.example.rpc.xml.coldfusion", service.makeNamespace(Axis1Doc.class.getName()));
		AxisServer engine = new AxisServer();
		MessageContext rpc = new MessageContext(engine);
		MessageContext doc = new MessageContext(engine);
		// Building a type mapping also sets the context's encoding style: SOAP encoding for the
		// rpc component, an empty string for the document one.
		TypeMapping rpcTypes = service.getTypeMapping(Axis1Echo.__metadata, rpc);
		TypeMapping docTypes = service.getTypeMapping(Axis1Doc.__metadata, doc);
		assertEquals(Constants.URI_DEFAULT_SOAP_ENC, rpc.getEncodingStyle());
		assertEquals("", doc.getEncodingStyle());
		QName qn = new QName(CF, "DocumentQueryBean");
		// The DocumentQueryBean registration goes into the document mapping only, which the two
		// isRegistered checks confirm.
		service.register(docTypes, DocumentQueryBean.class, qn);
		assertTrue(docTypes.isRegistered(DocumentQueryBean.class, qn));
		assertFalse(rpcTypes.isRegistered(DocumentQueryBean.class, qn));
		// A client call to fail throws, and the service recognises the exception as an AxisFault
		// and dumps its fault string.
		Exception fault = assertThrows(Exception.class, () -> call("fail").invoke(new Object[] {"boom"}));
		assertTrue(service.isInstanceOfAxisFault(fault));
		assertFalse(service.isInstanceOfAxisFault(new Exception()));
		assertContains(service.dumpToString(fault), "faultString: coldfusion.xml.rpc.CFCInvocationException: java.lang.IllegalStateException: boom");
		// Only the service itself counts as an XmlRpcService; the host does not.
		assertTrue(service.isInstanceOfXmlRpcService(service));
		assertFalse(service.isInstanceOfXmlRpcService(host));
	}
}
