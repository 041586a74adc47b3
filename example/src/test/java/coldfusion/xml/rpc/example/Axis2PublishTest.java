/*
 * Tests publishing components as web services through Axis2, end to end over real HTTP. The
 * example host starts once for the whole class, on port 0, with its settings and stubs folders
 * under a JUnit temporary directory. The tests then send plain GETs for WSDL and hand-built SOAP
 * 1.1 or 1.2 envelopes through the get, soap and echo helpers. axis2() reads the engine's
 * configuration from the servlet context, so tests can check which services are deployed. All
 * tests share one host and its deployed services, so only the first test, ordered to run first,
 * can see Echo before it is deployed.
 */
package coldfusion.xml.rpc.example;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.xml.rpc.example.components.Echo;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Publishing components through the Axis2 engine, via the example host on an ephemeral loopback port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Axis2PublishTest
{
	/**
	 * Namespace that echo() puts on each Echo operation element it sends.
	 */
	static final String NS = "http://example.org/echo";
	static final HttpClient http = HttpClient.newHttpClient();
	@TempDir
	static Path work;
	static ExampleHost host;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the host take any free port, which is why every URL here comes from host.url
		// rather than a fixed address.
		host = ExampleHost.start(0, work.resolve("settings").toFile(), work.resolve("stubs").toFile());
	}

	@AfterAll
	static void stop() throws Exception
	{
		host.stop();
	}

	static HttpResponse<String> get(String path) throws Exception
	{
		return http.send(HttpRequest.newBuilder(URI.create(host.url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> soap(String path, boolean soap12, String header, String body) throws Exception
	{
		// The SOAP version picks the envelope namespace and, below, the content type; only the 1.1
		// request carries a SOAPAction header, here with the empty quoted value.
		String env = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
		// header and body go in as raw text, so callers must pass well-formed XML; an empty header
		// string still produces an empty s:Header element.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(host.url(path))).POST(HttpRequest.BodyPublishers.ofString(
				"<s:Envelope xmlns:s=\"" + env + "\"><s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>"));
		if (soap12)
			b.header("Content-Type", "application/soap+xml; charset=UTF-8");
		else
			b.header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"");
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A call to an Echo operation: its SOAP 1.1 response. */
	static String echo(String header, String operation, String args) throws Exception
	{
		return soap("/ws/Echo.cfc", false, header, "<e:" + operation + " xmlns:e=\"" + NS + "\">" + args + "</e:" + operation + ">").body();
	}

	static AxisConfiguration axis2()
	{
		// The servlet context attribute can be absent before anything is deployed, so a caller
		// that may run that early checks for null first, as the first test does.
		return ((ConfigurationContext) host.getServletContext().getAttribute("CONFIGURATION_CONTEXT")).getAxisConfiguration();
	}

	static void assertErrorPage(String path, String reason) throws Exception
	{
		// Deployment errors are expected on a WSDL request as a 500 page that names the
		// component's full URL and the reason.
		HttpResponse<String> r = get(path + "?wsdl");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("<h2>AXIS error</h2>"), r.body());
		assertTrue(r.body().contains("The CFC : " + host.url(path) + " cannot be deployed."), r.body());
		assertTrue(r.body().contains("Reason : ") && r.body().contains(reason), r.body());
	}

	@Test
	@Order(1)
	void wsdlDeploysTheComponentOnItsFirstRequest() throws Exception
	{
		// Either Axis2 has not started yet or Echo is not registered; this holds only because
		// @Order(1) runs this test ahead of the others that call Echo.
		assertTrue(host.getServletContext().getAttribute("CONFIGURATION_CONTEXT") == null || axis2().getService("ws.Echo") == null);
		HttpResponse<String> r = get("/ws/Echo.cfc?wsdl");
		assertEquals(200, r.statusCode());
		// The WSDL request itself deployed the service, named after its web path with dots:
		// /ws/Echo.cfc becomes "ws.Echo".
		assertNotNull(axis2().getService("ws.Echo"));
		String wsdl = r.body();
		for (String op : new String[] { "echo", "add", "note", "withHeaders" })
			assertTrue(wsdl.contains("<wsdl:operation name=\"" + op + "\">"), op);
		// Both the SOAP 1.1 and the SOAP 1.2 addresses point back at the component's own URL on
		// the live port.
		assertTrue(wsdl.contains("<soap:address location=\"" + host.url("/ws/Echo.cfc") + "\"/>"), wsdl);
		assertTrue(wsdl.contains("<soap12:address location=\"" + host.url("/ws/Echo.cfc") + "\"/>"), wsdl);
		for (String type : new String[] { "StructDelegate", "QueryBean", "DocumentDelegate", "ArrayDelegate" })
		{
			assertTrue(wsdl.contains("<xs:complexType name=\"" + type + "\">"), type);
			// The web root's application sets wssettings.includeCFTypesInWsdl=false.
			assertFalse(get("/Ports.cfc?wsdl").body().contains("name=\"" + type + "\""), type);
		}
	}

	@Test
	void componentMetadataShapesTheWsdl() throws Exception
	{
		// Bare's metadata sets the documentation text, the target namespace and the document
		// style; its portType, bindings and port take their names from the component plus the
		// Type, Soap11Binding, Soap12Binding and PortHttpSoap11Endpoint suffixes.
		String bare = get("/Bare.cfc?wsdl").body();
		assertTrue(bare.contains("<wsdl:documentation>Greets in document style.</wsdl:documentation>"), bare);
		assertTrue(bare.contains("targetNamespace=\"http://example.org/bare\""), bare);
		assertTrue(bare.contains("<wsdl:part name=\"name\" element=\"ns:name\"/>"), bare);
		assertTrue(bare.contains("<wsdl:portType name=\"BareType\">"), bare);
		assertTrue(bare.contains("<wsdl:binding name=\"BareSoap11Binding\"") && bare.contains("<wsdl:binding name=\"BareSoap12Binding\""), bare);
		assertTrue(bare.contains("<wsdl:port name=\"BarePortHttpSoap11Endpoint\" binding=\"ns:BareSoap11Binding\">"), bare);
		assertTrue(bare.contains("<soap:address location=\"" + host.url("/Bare.cfc") + "\"/>"), bare);
		// In document style the request body is the bare name element, with no operation wrapper
		// around it.
		assertTrue(soap("/Bare.cfc", false, "", "<b:name xmlns:b=\"http://example.org/bare\">Bob</b:name>").body()
				.contains(">Hello Bob</ns:helloResult>"));

		// Unlike Bare, the port and binding names of Ports.cfc do not follow the default suffix
		// pattern.
		String ports = get("/Ports.cfc?wsdl").body();
		assertTrue(ports.contains("<wsdl:port name=\"PortsSoap11\" binding=\"ns:PortsBinding11\">"), ports);
		assertTrue(ports.contains("<wsdl:port name=\"PortsSoap12\" binding=\"ns:PortsBinding12\">"), ports);

		String given = get("/Given.cfc?wsdl").body();
		assertTrue(given.contains("Written by hand for Given.cfc.") && given.contains("<wsdl:portType name=\"GreeterPortType\">"), given);
		// The hand-written WSDL still carries the live URL, which a file written in advance could
		// not contain, because the port is chosen at start.
		assertTrue(given.contains("<soap:address location=\"" + host.url("/Given.cfc") + "\"/>"), given);
	}

	@Test
	void anotherStyleIsRefused() throws Exception
	{
		// Only document and wrapped style are accepted, and rpc is reported through the same error
		// page.
		assertErrorPage("/Rpc.cfc", "Invalid style rpc in /Rpc.cfc (allowed: document, wrapped)");
	}

	@Test
	void soap11And12CallsReachTheSkeleton() throws Exception
	{
		// The &amp; sent in comes back still escaped, so the text "hi & bye" made the round trip
		// intact.
		assertTrue(echo("", "echo", "<e:text>hi &amp; bye</e:text>").contains("<ns:return>hi &amp; bye</ns:return>"));
		// A SOAP 1.2 request is answered in SOAP 1.2, in both content type and envelope namespace;
		// the sum is 2 + 40 = 42.
		HttpResponse<String> r = soap("/ws/Echo.cfc", true, "", "<e:add xmlns:e=\"" + NS + "\"><e:a>2</e:a><e:b>40</e:b></e:add>");
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/soap+xml"));
		assertTrue(r.body().contains("http://www.w3.org/2003/05/soap-envelope") && r.body().contains("<ns:return>42</ns:return>"), r.body());
		assertTrue(echo("", "hasPageContext", "").contains("<ns:return>true</ns:return>"));
		// One way: accepted with no answer, then seen by the next call.
		assertEquals(202, soap("/ws/Echo.cfc", false, "", "<e:note xmlns:e=\"" + NS + "\"><e:text>n1</e:text></e:note>").statusCode());
		assertTrue(echo("", "lastNote", "").contains("<ns:return>n1</ns:return>"));
	}

	@Test
	void soapFunctionsInsideAPublishedMethod() throws Exception
	{
		// On a plain instance outside any SOAP call the answer is false; the same method called
		// through a request answers true.
		assertFalse(new Echo().isSOAPRequest());
		assertTrue(echo("", "isSOAPRequest", "").contains("<ns:return>true</ns:return>"));
		String marker = "<h:marker xmlns:h=\"urn:h\">M1</h:marker>";
		// soapRequest returns the request as text, so the header markup appears escaped inside the
		// response.
		assertTrue(echo(marker, "soapRequest", "").contains("&lt;h:marker xmlns:h=\"urn:h\">M1&lt;/h:marker>"));

		// Common argument prefix: with asXML false the header's text comes back, with true the
		// whole element comes back as escaped XML.
		String ask = "<e:namespace>urn:h</e:namespace><e:name>user</e:name><e:asXML>";
		assertTrue(echo("<h:user xmlns:h=\"urn:h\">alice</h:user>", "requestHeader", ask + "false</e:asXML>")
				.contains("<ns:return>alice</ns:return>"));
		assertTrue(echo("<h:user xmlns:h=\"urn:h\"><h:id>7</h:id></h:user>", "requestHeader", ask + "true</e:asXML>")
				.contains("&lt;h:user xmlns:h=\"urn:h\">&lt;h:id>7&lt;/h:id>&lt;/h:user>"));
		String missing = echo("", "requestHeader", ask + "false</e:asXML>");
		// The fault string follows the "{namespace}name: message" format of the header exception,
		// so namespace urn:h with name user gives "{urn:h}user: ...".
		assertTrue(missing.contains("<faultstring>{urn:h}user: Axis2ServiceProxy.couldNotFindHeader</faultstring>"), missing);

		String answer = echo("", "withHeaders", "<e:text>x1</e:text>");
		// withHeaders adds two response headers that both carry the sent text: a note marked
		// mustUnderstand="1" and an ex:info element.
		assertTrue(answer.matches(".*<soapenv:Header[^>]*><note [^>]*mustUnderstand=\"1\">x1</note>"
				+ "<ex:info xmlns:ex=\"urn:example\"><ex:text>x1</ex:text></ex:info></soapenv:Header>.*"), answer);
		assertTrue(echo("", "echo", "<e:text>t</e:text>").contains("<soapenv:Header/>"), "headers are per request");
	}

	@Test
	void aFaultyComponentGivesTheErrorPage() throws Exception
	{
		// Faulty's deployment fails with a class-cast message, which is shown as the error page's
		// reason.
		assertErrorPage("/Faulty.cfc", "WildcardTypeImpl cannot be cast to class java.lang.Class");
		// Failures are kept in the engine parameter "cfcFaults", keyed by component name, and no
		// service gets registered for them.
		Map<String, String> faults = (Map<String, String>) axis2().getParameter("cfcFaults").getValue();
		assertTrue(faults.get("Faulty").contains("WildcardTypeImpl"));
		assertNull(axis2().getService("Faulty"));
	}

	@Test
	void aChangedComponentIsDeployedAgain() throws Exception
	{
		// Deploys Echo first, so there is a service instance to compare against after the change.
		assertEquals(200, get("/ws/Echo.cfc?wsdl").statusCode());
		AxisService deployed = axis2().getService("ws.Echo");
		File cfc = new File(host.getWebroot(), "ws/Echo.cfc");
		long modified = cfc.lastModified();
		// Moving the modification time forward two seconds makes the file look changed, so the
		// next call deploys a new AxisService.
		assertTrue(cfc.setLastModified(modified + 2000));
		try
		{
			assertTrue(echo("", "echo", "<e:text>again</e:text>").contains("<ns:return>again</ns:return>"));
			assertNotSame(deployed, axis2().getService("ws.Echo"));
		}
		finally
		{
			// Restores the time, because tests other than the first run in no fixed order and
			// later ones expect the file as it was.
			cfc.setLastModified(modified);
		}
	}
}
