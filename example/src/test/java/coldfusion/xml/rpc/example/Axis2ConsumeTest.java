/*
 * Consumes the example host's components with the Axis2 engine, with a JDK HttpServer on a
 * loopback ephemeral port acting as a go-between. Its handler serves the documents placed in docs,
 * gzipped when the client accepts gzip, and answers any /doc/i path with an empty schema. It
 * returns 404 for other /doc paths, and 401 when challenge is set and no Authorization header was
 * sent; everything else is forwarded to the host, either as the endpoint or as an HTTP proxy. Each
 * request's method, URI and Authorization header are recorded in seen, which tests query through
 * saw. Before each test, page resets the FusionContext, seen and the challenge flags. The host,
 * its service and the stubs directory are static and shared by every test.
 */
package coldfusion.xml.rpc.example;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.NeoPageContext;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.server.ConfigMap;
import coldfusion.sql.QueryTable;
import coldfusion.util.PasswordUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.module.BadWSDL2JavaSwitchException;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.axis2.client.Stub;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Consuming with the Axis2 engine, against the example host's components. A small HTTP server
 * in the test serves WSDLs and schemas (gzipped), forwards other requests to the host (as the endpoint
 * behind basic authentication, or as an HTTP proxy) and records what it sees.
 */
class Axis2ConsumeTest
{
	/**
	 * Started once in start and shared by all tests; registrations made in one test stay in svc
	 * for the tests that follow.
	 */
	static ExampleHost host;
	static XmlRpcServiceImpl svc;
	static File work;
	static HttpServer srv;
	static String base;
	/**
	 * Keyed by request path; the map is concurrent because handler threads read it while a test
	 * adds entries such as /doc/ext.wsdl.
	 */
	static final Map<String, String> docs = new ConcurrentHashMap<String, String>();
	/**
	 * Each entry reads "METHOD URI auth", where auth becomes the text "null" when no header was
	 * sent; handler threads append while the test thread reads.
	 */
	static final List<String> seen = new CopyOnWriteArrayList<String>();
	/**
	 * Written by the test thread and read by handler threads, hence volatile.
	 */
	static volatile boolean challenge, ntlmChallenge;
	/**
	 * Opens a schema up to its targetNamespace attribute, so callers append the quoted namespace
	 * and either the content or "/>".
	 */
	static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=";
	/**
	 * A simple type whose pattern holds &quot;, a double quote once parsed; the string also closes
	 * the schema.
	 */
	static final String QUOTED = "<xs:simpleType name=\"q\"><xs:restriction base=\"xs:string\"><xs:pattern value=\"[^&quot;]*\"/>"
			+ "</xs:restriction></xs:simpleType></xs:schema>";

	@BeforeAll
	static void start() throws Exception
	{
		work = Files.createTempDirectory("consume").toFile();
		host = ExampleHost.start(0, new File(work, "ws.settings"), new File(work, "stubs"));
		svc = host.getService();
		// Seed under which stored passwords are encrypted; the settings test decrypts them with
		// "seed-A" and later changes the seed.
		PasswordUtils.getInstance().setSeed("seed-A");
		// Binds an ephemeral loopback port; a backlog of 0 leaves the queue size to the system.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler blocks while forwarding to the host, so a cached pool lets several exchanges
		// proceed at once.
		srv.setExecutor(Executors.newCachedThreadPool());
		srv.createContext("/", Axis2ConsumeTest::handle);
		srv.start();
		base = "http://127.0.0.1:" + srv.getAddress().getPort();
		// Echo's WSDL with its endpoint here, a "*/" in its documentation and a backslash import of a
		// schema with a quote in a pattern.
		docs.put("/doc/echo.wsdl", text(host.url("/ws/Echo.cfc?wsdl")).replace(host.url("/"), base + "/")
				.replace("Echoes what", "Echoes */ what")
				.replaceFirst("(<xs:schema [^>]*>)", "$1<xs:import namespace=\"urn:a\" schemaLocation=\"sub\\\\a.xsd\"/>"));
		// The import is written "sub\a.xsd" with a backslash, yet the test expects a request for
		// /doc/sub/a.xsd.
		docs.put("/doc/sub/a.xsd", XS + "\"urn:a\">" + QUOTED);
		// Imports in a cycle, the first with that pattern, and 51 imports.
		docs.put("/doc/c1.xsd", XS + "\"urn:c1\"><xs:import namespace=\"urn:c2\" schemaLocation=\"c2.xsd\"/>" + QUOTED);
		// c2 imports c1 back, closing the cycle that the Axis 1 path has to end.
		docs.put("/doc/c2.xsd", XS + "\"urn:c2\"><xs:import namespace=\"urn:c1\" schemaLocation=\"c1.xsd\"/></xs:schema>");
		docs.put("/doc/cycle.wsdl", wsdl("<xs:import namespace=\"urn:c1\" schemaLocation=\"c1.xsd\"/>"));
		// i runs from 0 to 50 inclusive, which is 51 imports; handle answers every /doc/i path, so
		// only the import limit stops the fetching.
		StringBuilder many = new StringBuilder();
		for (int i = 0; i <= 50; i++)
			many.append("<xs:import namespace=\"urn:i").append(i).append("\" schemaLocation=\"i").append(i).append(".xsd\"/>");
		docs.put("/doc/many.wsdl", wsdl(many.toString()));
		// A file: schema location, which registrationErrorPaths expects to be refused.
		docs.put("/doc/file.wsdl", wsdl("<xs:import namespace=\"urn:f\" schemaLocation=\"file:///tmp/f.xsd\"/>"));
	}

	static String wsdl(String imports)
	{
		// A minimal WSDL holding only a types section with one urn:m schema that carries the given
		// imports.
		return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"><wsdl:types>" + XS + "\"urn:m\">" + imports
				+ "</xs:schema></wsdl:types></wsdl:definitions>";
	}

	@AfterAll
	static void stop() throws Exception
	{
		srv.stop(0);
		host.stop();
		// Removes the whole temp tree, including both stub directories and the settings files
		// written by the tests.
		coldfusion.tagext.io.FileUtils.deleteDirectory(work.getPath(), true);
	}

	@BeforeEach
	void page()
	{
		// A fresh context for application "/" with its own page context; registrationErrorPaths
		// replaces it with a "v7" context and calls this method to restore it.
		FusionContext.setCurrent(new FusionContext("/", null, new NeoPageContext()));
		seen.clear();
		challenge = ntlmChallenge = false;
	}

	static void handle(HttpExchange x) throws java.io.IOException
	{
		// getPath drops the query, and auth is null when no header was sent.
		String path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
		seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + auth);
		// Any path starting with /doc/i gets a self-closing empty schema for urn:i; other paths
		// are looked up in docs.
		String doc = path.startsWith("/doc/i") ? XS + "\"urn:i\"/>" : docs.get(path);
		if (doc != null)
		{
			// Gzipped for clients that accept it (the WSDL fetch); the generators read imports plainly.
			boolean gzip = String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
			if (gzip)
				x.getResponseHeaders().add("Content-Encoding", "gzip");
			// Length 0 selects a chunked body, needed because the gzipped size is not known in
			// advance.
			x.sendResponseHeaders(200, 0);
			// Closing the GZIPOutputStream writes the gzip trailer and closes the exchange's body
			// stream.
			try (OutputStream out = gzip ? new GZIPOutputStream(x.getResponseBody()) : x.getResponseBody())
			{
				out.write(doc.getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		// && binds tighter than ||: an unknown /doc path is refused, as is any request without
		// Authorization while challenge is set.
		if (path.startsWith("/doc/") || challenge && auth == null)
		{
			x.getResponseHeaders().add("WWW-Authenticate", ntlmChallenge ? "NTLM" : "Basic realm=\"t\"");
			// The /doc case becomes 404, which registrationErrorPaths expects at the start of the
			// error text, and the rest 401; -1 means no body.
			x.sendResponseHeaders(path.startsWith("/doc/") ? 404 : 401, -1);
			x.close();
			return;
		}
		String query = x.getRequestURI().getRawQuery();
		// As a proxy the request URI is absolute, so getPath yields just the host path while seen
		// keeps the full URL, which is why tests look for "GET " + wsdl.
		HttpURLConnection c = (HttpURLConnection) new URL(host.url(path) + (query == null ? "" : "?" + query)).openConnection();
		// Only these two headers are copied; Authorization is recorded in seen but not passed on.
		for (String h : new String[] { "Content-Type", "SOAPAction" })
			c.setRequestProperty(h, x.getRequestHeaders().getFirst(h));
		if (x.getRequestMethod().equals("POST"))
		{
			c.setDoOutput(true);
			x.getRequestBody().transferTo(c.getOutputStream());
		}
		// Statuses of 400 and above are read from the error stream, so faults are forwarded with
		// their body and code.
		byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		x.getResponseHeaders().add("Content-Type", c.getContentType());
		x.sendResponseHeaders(c.getResponseCode(), body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	static String text(String url) throws Exception
	{
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Pairs are read as key, value, so a later duplicate key wins, and an odd count runs past the
	 * array's end.
	 */
	static Map cfg(Object... kv)
	{
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static boolean saw(String prefix)
	{
		return seen.stream().anyMatch(s -> s.startsWith(prefix));
	}

	/**
	 * A second service over a given settings file, used to check what the shared service
	 * persisted.
	 */
	static XmlRpcServiceImpl open(File settings) throws Exception
	{
		XmlRpcServiceImpl s = new XmlRpcServiceImpl(settings, new File(work, "stubs2").getPath());
		s.start();
		return s;
	}

	static String[] temps()
	{
		// Lists the temp files with the sanitized-import prefix, so a test can check that none are
		// left behind.
		return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("cf-wsdl-import-sanitized-"));
	}

	@Test
	void registerFetchesChecksAndGeneratesTheStub() throws Exception
	{
		String[] tempsBefore = temps();
		// A stray file in the stub directory must be gone after registration.
		File junk = new File(work, "stubs/echo_2/Junk.java");
		junk.getParentFile().mkdirs();
		Files.writeString(junk.toPath(), "not java");
		svc.registerWebService("echo", base + "/doc/echo.wsdl", cfg("username", "u", "password", "p", "savejava", "yes", "wsversion", 2));
		// Basic credentials for u:p, which encode to dTpw, the value checked later in
		// proxyMergesSettingsAndInvokes.
		String basicUP = "Basic " + java.util.Base64.getEncoder().encodeToString("u:p".getBytes());
		assertTrue(saw("GET /doc/echo.wsdl " + basicUP), seen.toString());
		assertTrue(saw("GET /doc/sub/a.xsd"), seen.toString());
		// Every sanitized-import file present now already existed before, so registration removed
		// its own.
		assertTrue(Arrays.asList(tempsBefore).containsAll(Arrays.asList(temps())));
		assertFalse(junk.exists());
		String stub = "org/example/echo/WsEchoStub.";
		// savejava keeps the generated source under src next to the compiled stub in the echo_2
		// directory.
		assertTrue(new File(work, "stubs/echo_2/" + stub + "class").isFile() && new File(work, "stubs/echo_2/src/" + stub + "java").isFile());
		assertEquals(5, svc.getWebServiceProxy("echo", cfg()).invoke("add", new Object[] { "2", "3" }));
		// Credentials in the URL; a WSDL 2.0 URL ("wsdl2") also goes to Axis2.
		svc.registerWebService("echo", "http://v:w@" + base.substring(7) + "/doc/echo.wsdl", cfg());
		assertTrue(saw("GET /doc/echo.wsdl Basic " + java.util.Base64.getEncoder().encodeToString("v:w".getBytes())), seen.toString());
		// A ?wsdl2 URL is also registered, and its stub lands in echo2_2.
		svc.registerWebService("echo2", host.url("/ws/Echo.cfc?wsdl2"), cfg());
		assertTrue(new File(work, "stubs/echo2_2/" + stub + "class").isFile());
		// A SOAP binding with no style, whose operations carry other extension elements, still goes to Axis2.
		docs.put("/doc/ext.wsdl", text(host.url("/ws/Echo.cfc?wsdl")).replaceAll("(<soap:binding [^>]*) style=\"document\"", "$1")
				.replace("<soap:operation", "<x:note xmlns:x=\"urn:x\"/><soap:operation"));
		// An unregistered WSDL URL works as a service name when a port is given.
		assertEquals(5, svc.getWebServiceProxy(base + "/doc/ext.wsdl", cfg("port", "ws.EchoHttpSoap11Endpoint")).invoke("add", new Object[] { "2", "3" }));
	}

	@Test
	void registrationErrorPaths() throws Exception
	{
		// err begins with the 404 status that handle sent for the missing document.
		XmlRpcServiceImpl.CantFindWSDLException e = assertThrows(XmlRpcServiceImpl.CantFindWSDLException.class,
				() -> svc.getWebServiceProxy(base + "/doc/missing.wsdl", cfg()));
		assertTrue(e.err.startsWith("404"), e.err);
		e = assertThrows(XmlRpcServiceImpl.CantFindWSDLException.class, () -> svc.getWebServiceProxy(base + "/doc/many.wsdl", cfg()));
		// With 51 imports the limit of 50 is reached: i49 was fetched and i50 never was.
		assertTrue(e.err.contains("limit (50)") && saw("GET /doc/i49.xsd") && !saw("GET /doc/i50.xsd"), e.err);
		// An import that is no http(s) URL is refused, not left for the generator to read unchecked.
		e = assertThrows(XmlRpcServiceImpl.CantFindWSDLException.class, () -> svc.getWebServiceProxy(base + "/doc/file.wsdl", cfg()));
		// The file: import is named in the error, in its normalized form file:/tmp/f.xsd.
		assertTrue(e.err.contains("file:/tmp/f.xsd"), e.err);
		// The cycle ends; then the Axis 1 generator's policy rejects the quote in the imported pattern.
		e = assertThrows(XmlRpcServiceImpl.CantFindWSDLException.class, () -> svc.getWebServiceProxy(base + "/doc/cycle.wsdl", cfg("wsversion", "1")));
		// The cycle was followed into c2.xsd before the quote in the pattern failed the Axis 1
		// path.
		assertTrue(e.err.contains("double quote") && saw("GET /doc/c2.xsd"), e.err);
		String echo = host.url("/ws/Echo.cfc?wsdl");
		// A wsversion of 5 is refused for consumption.
		assertThrows(XmlRpcServiceImpl.InvalidWebServiceVersionForConsumptionException.class, () -> svc.registerWebService("e", echo, cfg("wsversion", "5")));
		// Application "v7" asks for consume version "7", so a registration made under that context
		// is refused.
		ApplicationScopeTracker.getApplicationScope("v7").getApplicationSettingsMap().put("wssettings", Map.of("version", Map.of("consume", "7")));
		FusionContext.setCurrent(new FusionContext("v7", null, null));
		assertThrows(XmlRpcServiceImpl.InvalidWebServiceVersionForConsumptionException.class,
				() -> svc.registerWebService("e", echo, cfg()));
		// The default context is restored by hand, because BeforeEach runs only before each test.
		page();
		assertThrows(BadWSDL2JavaSwitchException.class, () -> svc.registerWebService("e", echo, cfg("wsdl2javaargs", "-zz")));
		assertThrows(XmlRpcServiceImpl.InvalidPortException.class, () -> svc.registerWebService("e", echo, cfg("port", "Nope")));
		// With only example.org allowed, the loopback URL is refused before any request, so seen
		// stays empty; clearProperty in finally keeps this from affecting later tests.
		System.setProperty(OutboundUrlAllowList.PROPERTY, "example.org");
		try
		{
			seen.clear();
			assertThrows(XmlRpcServiceImpl.CantFindWSDLException.class, () -> svc.getWebServiceProxy(base + "/doc/other.wsdl", cfg()));
			assertTrue(seen.isEmpty(), seen.toString());
		}
		finally
		{
			System.clearProperty(OutboundUrlAllowList.PROPERTY);
		}
	}

	@Test
	void proxyMergesSettingsAndInvokes() throws Exception
	{
		// The test server's port serves as the proxy port, so the registration's requests pass
		// through handle.
		String wsdl = host.url("/ws/Echo.cfc?wsdl"), port = "" + srv.getAddress().getPort();
		svc.registerWebService("stored3", wsdl, cfg("username", "u", "password", "p", "proxyserver", "127.0.0.1", "proxyport", port,
				"proxyuser", "pu", "proxypassword", "pp", "ntlmdomain", "D", "workstation", "W", "registerservice", "yes"));
		// The WSDL fetch reached the test server as a proxy request, carrying Basic credentials.
		assertTrue(saw("GET " + wsdl + " Basic"), seen.toString());
		// Stored settings fill in what the call leaves out; a call's own username brings its own password,
		// its own proxy server its own port and user, its own NTLM domain its own workstation.
		Map config = cfg("proxyserver", "");
		svc.getWebServiceProxy("stored3", config);
		assertEquals(Arrays.asList("u", "p", port, "pu", "W"), Arrays.asList(config.get("username"), config.get("password"), config.get("proxyport"),
				config.get("proxyuser"), config.get("workstation")));
		// A given username leaves password unfilled, a given proxyserver leaves proxyport
		// unfilled, and a given ntlmdomain leaves workstation unfilled.
		config = cfg("username", "x", "proxyserver", "127.0.0.1", "ntlmdomain", "E");
		svc.getWebServiceProxy("stored3", config);
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(config.get("password"), config.get("proxyport"), config.get("workstation")));
		// Registered again (refreshwsdl), for the given port; the call goes through the stored proxy (Axis2
		// uses a proxy only with a proxy user).
		seen.clear();
		ServiceProxy proxy = svc.getWebServiceProxy("stored3", cfg("refreshwsdl", "true", "port", "ws.EchoHttpSoap11Endpoint"));
		assertEquals(5, proxy.invoke("add", new Object[] { "2", "3" }));
		// The refreshed WSDL was fetched again, and the add call went as a POST through the proxy.
		assertTrue(saw("GET " + wsdl) && saw("POST " + host.url("/ws/Echo.cfc")), seen.toString());
		// Basic credentials reach an endpoint that asks for them.
		challenge = true;
		assertEquals(5, svc.getWebServiceProxy(base + "/doc/echo.wsdl", cfg("username", "u", "password", "p")).invoke("add", new Object[] { "2", "3" }));
		assertTrue(saw("POST /ws/Echo.cfc Basic dTpw"), seen.toString());
		// With timeout "1", the call with argument 8000 must fail well within the 6 s bound, while
		// argument 10 still returns "done".
		ServiceProxy slow = svc.getWebServiceProxy(host.url("/ws/ConsumeData.cfc?wsdl"), cfg("timeout", "1"));
		long t = System.nanoTime();
		assertThrows(Exception.class, () -> slow.invoke("slow", new Object[] { "8000" }));
		assertTrue(System.nanoTime() - t < 6_000_000_000L);
		assertEquals("done", slow.invoke("slow", new Object[] { "10" }));
		Stub stub = (Stub) svc.getWebServiceProxy(wsdl, cfg("authtype", "NTLM", "username", "u", "password", "p", "ntlmdomain", "D", "workstation", "W")).getStub();
		HttpTransportPropertiesImpl.Authenticator ntlm = (HttpTransportPropertiesImpl.Authenticator) stub._getServiceClient().getOptions().getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_");
		// The authenticator lists NTLM first, carries domain D, keeps workstation W as its realm,
		// and uses the WSDL's host 127.0.0.1.
		assertEquals(Arrays.asList("NTLM", "D", "W", "127.0.0.1"), Arrays.asList(ntlm.getAuthSchemes().get(0), ntlm.getDomain(), ntlm.getRealm(), ntlm.getHost()));
		// NTLM to the WSDL's host (named otherwise than the proxy) through a proxy that takes a user: the NTLM
		// login is still answered.
		challenge = ntlmChallenge = true;
		// Naming the WSDL's host localhost makes it differ from the proxy's 127.0.0.1.
		String named = wsdl.replace("127.0.0.1", "localhost");
		svc.registerWebService("ntlm", named, cfg("authtype", "NTLM", "username", "u", "password", "p", "ntlmdomain", "D", "workstation", "W",
				"proxyserver", "127.0.0.1", "proxyport", port, "proxyuser", "pu", "proxypassword", "pp"));
		// With ntlmChallenge set, handle asks for NTLM, and the WSDL fetch is retried with an NTLM
		// Authorization header.
		assertTrue(saw("GET " + named + " NTLM "), seen.toString());
	}

	@Test
	void settingsPersistRefreshAndReEncrypt() throws Exception
	{
		String wsdl = host.url("/ws/Echo.cfc?wsdl");
		File settings = new File(work, "ws.settings");
		svc.registerWebService("stored", wsdl, cfg("username", "u", "password", "p", "registerservice", "yes"));
		// The stored password is kept encrypted under the current seed.
		String enc = (String) svc.getPasswords().get("stored");
		assertEquals("p", PasswordUtils.decryptPassword(enc, "seed-A"));
		// A second service on the same settings file sees the mapping and can call the stored
		// service.
		XmlRpcServiceImpl other = open(settings);
		PasswordUtils.getInstance().setSeed("seed-A");
		assertEquals(wsdl, other.getMappings().get("stored"));
		assertEquals(5, other.getWebServiceProxy("stored", cfg()).invoke("add", new Object[] { "2", "3" }));
		// A refresh is reported only when the username or password differs from the stored ones.
		assertFalse(svc.isRefreshWS("stored", "u", "p"));
		assertTrue(svc.isRefreshWS("stored", "v", null) && svc.isRefreshWS("stored", null, "q"));
		File marker = new File(work, "stubs/stored_2/marker");
		Files.writeString(marker.toPath(), "");
		// Refreshing clears the stub directory, so the marker file is gone afterwards.
		svc.refreshWebService("stored");
		assertFalse(marker.exists());
		// A password that cannot be re-encrypted keeps its stored value.
		svc.getPasswords().put("unreadable", "plain");
		// Changing the seed re-encrypts the stored passwords; the next line shows that "plain" is
		// kept as it was.
		PasswordUtils.getInstance().setSeed("seed-B");
		assertEquals("plain", svc.getPasswords().remove("unreadable"));
		// The re-encrypted password is persisted: a fresh load decrypts it with seed-B.
		assertEquals("p", PasswordUtils.decryptPassword((String) open(settings).getPasswords().get("stored"), "seed-B"));
		// The trailing true passes an already encrypted password, which decrypts with seed-B.
		svc.registerWebService("enc", wsdl, cfg("username", "u", "password", PasswordUtils.encryptPassword("p2", "seed-B"), "registerservice", "y"), true);
		assertEquals("p2", PasswordUtils.decryptPassword((String) svc.getPasswords().get("enc"), "seed-B"));
		// Migration decrypts with the given old seed and stores the password under the current
		// seed-B.
		svc.registerWebServiceForMigration(cfg("name", "mig", "url", wsdl, "username", "u", "password", PasswordUtils.encryptPassword("p3", "old"),
				"registerservice", "y"), "old", "AES", 10, 0);
		assertEquals("p3", PasswordUtils.decryptPassword((String) svc.getPasswords().get("mig"), "seed-B"));
		Map archive = cfg("a", PasswordUtils.encryptPassword("p4", "old"), "b", "plain");
		// Value a is re-encrypted from the old seed to seed-B, while b, which does not decrypt,
		// stays "plain".
		svc.reEncryptPasswordForArchive(archive, "old", "AES", 10, 0);
		assertEquals("plain", archive.get("b"));
		Map plain = cfg("a", "p5");
		// The plain value p5 ends up encrypted under seed-B as well.
		svc.reEncryptPasswordForArchive(plain, "old", "AES", 8, 0);
		assertEquals("p4p5", PasswordUtils.decryptPassword((String) archive.get("a"), "seed-B") + PasswordUtils.decryptPassword((String) plain.get("a"), "seed-B"));
		for (String name : new String[] { "stored", "enc", "mig" })
			svc.unregisterWebService(name);
		assertFalse(open(settings).getMappings().containsKey("stored"));
		// Settings files of 8, 9 and (once stored) 13 slots.
		File f = new File(work, "old.settings");
		for (int slots : new int[] { 8, 9 })
		{
			// A Vector of ConfigMaps written as a settings file: 8 slots load as engine version
			// "2", while 9 with version "1" in slot 8 load as "1".
			Vector v = new Vector();
			for (int i = 0; i < slots; i++)
				v.add(new ConfigMap());
			if (slots == 9)
				((ConfigMap) v.get(8)).put(coldfusion.util.Key.getInstance("version"), "1");
			svc.serialize(v, f, true, null, null, null);
			assertEquals(slots == 8 ? "2" : "1", open(f).getWSEngineVersion());
		}
		// Setting the version on a fresh instance persists it, so the next load reads "2".
		open(f).setWSEngineVersion("2");
		XmlRpcServiceImpl loaded = open(f);
		assertEquals("2", loaded.getWSEngineVersion());
		assertTrue(loaded.getAuthtypes().isEmpty() && loaded.getResourceBundle().containsKey("passwords.keys"));
	}

	@Test
	void axis2StubHelpers() throws Exception
	{
		ServiceProxy proxy = svc.getWebServiceProxy(host.url("/ws/Echo.cfc?wsdl"), cfg());
		Stub stub = (Stub) proxy.getStub();
		// Routes the stub through the test server as a proxy, so the POST shows up in seen.
		svc.setProxyAuthentication2(stub, "127.0.0.1", "" + srv.getAddress().getPort(), "pu", "pp");
		assertEquals(5, proxy.invoke("add", new Object[] { "2", "3" }));
		assertTrue(saw("POST " + host.url("/ws/Echo.cfc")), seen.toString());
		// After the proxy is cleared, calls go straight to the host, so seen stays empty below.
		svc.clearProxyAuthentication2(stub);
		seen.clear();
		svc.addSOAPRequestHeader2(stub, "urn:example", "note", "plain", false);
		// The second header is an XML node; with namespace and name null, its own element is sent.
		svc.addSOAPRequestHeader2(stub, null, null, new XmlNodeList((Node) XmlProcessor.parse("<ex:x xmlns:ex=\"urn:example\">v</ex:x>", false), true), false);
		assertEquals("plain", proxy.invoke("requestHeader", new Object[] { "urn:example", "note", "false" }));
		assertTrue(((String) proxy.invoke("requestHeader", new Object[] { "urn:example", "x", "true" })).contains(">v</"));
		assertTrue(seen.isEmpty(), seen.toString());
		// A header that must be understood reaches the service, which refuses it: no handler there understands it.
		svc.addSOAPRequestHeader2(stub, "urn:example", "must", "understood", true);
		Exception e = assertThrows(Exception.class, () -> proxy.invoke("requestHeader", new Object[] { "urn:example", "must", "false" }));
		assertTrue(e.getMessage().contains("Must Understand check failed for header urn:example : must"), e.toString());
		// The mustUnderstand header appears in the captured request with its text and a flag of
		// "true" or "1".
		org.w3c.dom.Element must = (org.w3c.dom.Element) ((org.w3c.dom.Document) svc._getSOAPRequestUsingProxy2(stub).getFirstNode()).getElementsByTagNameNS("urn:example", "must").item(1);
		assertEquals("understood", must.getTextContent());
		assertTrue(must.getAttributes().item(0).getNodeValue().matches("true|1"));
		// Removing the headers keeps the must header out of the calls that follow.
		stub._getServiceClient().removeHeaders();
		// The answer's header "note" must be understood, which the client engine does not: the call fails after
		// the answer was read.
		e = assertThrows(Exception.class, () -> proxy.invoke("withHeaders", new Object[] { "hi" }));
		assertTrue(e.getMessage().contains("Must Understand check failed for header urn:example : note"), e.toString());
		// The response headers remain readable after the failed call: note as text and info as
		// XML.
		assertEquals("hi", svc.getSOAPResponseHeader2(stub, "urn:example", "note", false));
		Node info = ((XmlNodeList) svc.getSOAPResponseHeader2(stub, "urn:example", "info", true)).getFirstNode();
		assertEquals("hi", info.getTextContent());
		assertTrue(((org.w3c.dom.Document) svc._getSOAPRequestUsingProxy2(stub).getFirstNode()).getDocumentElement().getTextContent().contains("hi"));
		// Logging copies the last response into the current FusionContext.
		svc.logInfoMessage2(stub);
		assertTrue(FusionContext.getCurrent().getCurrentSOAPResponse().contains("withHeadersResponse"));
	}

	@Test
	void queryAndXmlConversions() throws Exception
	{
		ServiceProxy proxy = svc.getWebServiceProxy(host.url("/ws/ConsumeData.cfc?wsdl"), cfg());
		Class stubClass = proxy.getStub().getClass();
		Map<String, Class> types = new HashMap<String, Class>();
		// Maps each method name to its single parameter type, or null for other arities; for an
		// overloaded name the last method seen wins.
		for (Method m : stubClass.getMethods())
			types.put(m.getName(), m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null);
		// A QueryTable with columns a and b and two rows becomes the stub's QueryBean, which the
		// service prints as "a,b;[1, x];[2, y]".
		Object query = svc.convertQuery2(types.get("queryText"), new QueryTable(new String[] { "a", "b" }, new Object[][] { { "1", "x" }, { "2", "y" } }), stubClass);
		assertEquals("coldfusion.xml.rpc.xsd.QueryBean", query.getClass().getName());
		assertEquals("a,b;[1, x];[2, y]", proxy.invoke("queryText", new Object[] { query }));
		Object xml = svc.convertXml2(new XmlNodeList((Node) XmlProcessor.parse("<a><b>hi</b></a>", false), true), types.get("echoXml"), stubClass);
		// The returned XML object is turned back into an XmlNodeList whose document element is a,
		// with text "hi".
		Object back = svc.createXmlNodeList2(proxy.invoke("echoXml", new Object[] { xml }));
		Node a = ((org.w3c.dom.Document) ((XmlNodeList) back).getFirstNode()).getDocumentElement();
		assertEquals("a", a.getNodeName());
		assertEquals("hi", a.getTextContent());
	}
}
