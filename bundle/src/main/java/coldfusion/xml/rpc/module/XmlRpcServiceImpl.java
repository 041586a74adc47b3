/*
 * Registers, caches and persists the web services this server consumes, and offers helper calls
 * through which proxy classes drive Axis 1, Axis2 and JAX-WS stubs. Registration downloads a WSDL
 * over HTTP, neutralizes and guards its text, fetches and checks every http(s) import into
 * owner-only temp files, picks a stub generator and caches the resulting ServiceInfo under the
 * service name. Per-name settings live in ConfigMaps that load() reads from, and store() writes
 * to, one serialized file in a fixed positional order, so load must run before any method that
 * touches those maps. Stored passwords are encrypted with a seed that arrives through update(),
 * and a seed change re-encrypts every stored password. The remaining public methods cast an Object
 * stub or message context to the engine type and set credentials, timeouts, proxies or SOAP
 * headers, or return SOAP messages as XmlNodeList DOMs.
 */
package coldfusion.xml.rpc.module;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFNumber;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.SOAPFunc;
import coldfusion.security.JavaCommentSanitizer;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.security.SsrfValidatingRedirectStrategy;
import coldfusion.security.WsdlJavaLexicalGuard;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.Axis2ServiceProxy;
import coldfusion.xml.rpc.BadWsdlXMLException;
import coldfusion.xml.rpc.CFUserCredential;
import coldfusion.xml.rpc.ResponseHeaders;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceInfoGeneratorStrategy;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.ServiceProxyContext;
import coldfusion.xml.rpc.ServiceStubGenerationException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jcifs.Config;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.utils.bytecode.ParamReader;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements Observer so that start() can register it with PasswordUtils; each seed PasswordUtils
 * publishes reaches update(), which keeps the seed used to encrypt and decrypt stored passwords.
 */
public class XmlRpcServiceImpl extends ServiceBase implements XmlRpcService, Observer {
	
	/**
	 * The single key of the wsVersion map; getWSEngineVersion and setWSEngineVersion read and
	 * write the engine version under it, and initializeEngineVersionIfNull seeds it with "2".
	 */
	private static final Key VERSION_KEY = Key.getInstance("version");
	
	// CXF/JAX-WS property constants for reflection-based calls
	private static final String JAKARTA_WS_SECURITY_USERNAME = "jakarta.xml.ws.security.auth.username";
	private static final String JAKARTA_WS_SECURITY_PASSWORD = "jakarta.xml.ws.security.auth.password";
	/**
	 * setTimeOut3 gives the two timeout keys the same int value in milliseconds;
	 * setProxyAuthentication3 writes the four proxy keys, with the port as an Integer rather than
	 * a String, and clearProxyAuthentication3 removes all four.
	 */
	private static final String CXF_CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
	private static final String CXF_REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
	private static final String CXF_PROXY_HOST = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyHost";
	private static final String CXF_PROXY_PORT = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPort";
	private static final String CXF_PROXY_USER = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyUser";
	private static final String CXF_PROXY_PASSWORD = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPassword";
	
	/**
	 * Current password-encryption seed; null until the first non-empty seed reaches update(), and
	 * passed to every encryptPassword and decryptPassword call, so stored passwords must be
	 * re-encrypted when it changes.
	 */
	private String seed;
	
	/**
	 * Evaluated once when the class loads; retrieveWSDL uses it to send proxy credentials taken
	 * from the http.proxyUser and http.proxyPassword system properties even when no proxy was
	 * configured for the service.
	 */
	private static boolean systemProxyIsSet = Utils.checkSystemHTTPProxyIsSet();
	
	/**
	 * Set only when a security manager is installed at class load, and then holds just read access
	 * to the wsdl.properties file under java.home/lib; readWSDL uses it to narrow its privileged
	 * block, and it stays null otherwise.
	 */
	private static Permission[] wsdlFactorySandboxPerms;

	/**
	 * Read and delete rights on every file below stubdir (a trailing "-" in a FilePermission path
	 * means recursively); created only under a security manager and used to narrow the privileged
	 * block in deleteStubOutputDirectory.
	 */
	private Permission[] stubDirSandboxPerms;
		
	/**
	 * The serialized settings file that load and store use; stubdir below is the root under which
	 * each service gets its own stub output directory.
	 */
	private File file;
	private String stubdir;
	
	static {
		// Set at class load, so it is in place before any stub generator in this JVM reads the
		// codegen configuration.
		System.setProperty("org.apache.axis2.codegen.config", "/cf-codegen-config.properties");
		if (System.getSecurityManager() != null) {
			// Reading java.home under a security manager needs a property permission, so the path
			// is built inside doPrivileged.
			String propsFile = (String) AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					return System.getProperty("java.home") + File.separator + "lib" + File.separator + "wsdl.properties";
				}
			});
			wsdlFactorySandboxPerms = new Permission[] { new FilePermission(propsFile, "read") };
		}
	}

	/**
	 * With enableWatch true, the settings file is also handed to ServiceBase.setWatchFile; the
	 * stub directory permission is built here because stubdir is only known per instance.
	 */
	public XmlRpcServiceImpl(File f, String stubdir, boolean enableWatch) {
		file = f;
		this.stubdir = stubdir;
		setEnableWatch(enableWatch);
		if (enableWatch) setWatchFile(file);
		if (System.getSecurityManager() != null) {
			stubDirSandboxPerms = new Permission[] { new FilePermission(stubdir + File.separator + "-", "read,delete") };
		}
	}

	/**
	 * Convenience constructor that always enables watching of the settings file.
	 */
	public XmlRpcServiceImpl(File f, String stubdir) {
		this(f, stubdir, true);
	}

	/**
	 * These getters return the field references themselves, so callers see the same ConfigMaps
	 * that store() serializes; they are null until load() has run.
	 */
	public Map getMappings() { return mappings; }
	public Map getUsernames() { return usernames; }
	public Map getProxyusernames() { return proxyusernames; }
	public Map getProxypasswords() { return proxypasswords; }
	public Map getProxyservers() { return proxyservers; }
	public Map getProxyports() { return proxyports; }
	public Map getPasswords() { return passwords; }
	public Map getTimeouts() { return timeouts; }
	
	String classPath;
	
	public void setClassPath(String path) {
		classPath = path;
	}
	
	public String getClassPath() {
		return classPath;
	}
	
	public Map getAuthtypes() { return authtypes; }
	public Map getDomains() { return ntlmdomains; }
	public Map getWorkstations() { return workstations; }

	/**
	 * In-memory cache from service name to generated ServiceInfo; store() does not write it, so a
	 * new instance starts empty and getWebServiceProxy generates each service again on first use.
	 */
	private FastHashtable webservices = new FastHashtable();

	/**
	 * Each map below is keyed by service name and holds one setting; load() assigns them from the
	 * settings file and store() writes them back in the same positional order.
	 */
	private ConfigMap mappings = null;
	private ConfigMap usernames = null;
	private ConfigMap passwords = null;

	/**
	 * Holds only the engine version under VERSION_KEY, not per-service values; a settings file
	 * with fewer than nine entries leaves it null until initializeEngineVersionIfNull fills it.
	 */
	private ConfigMap wsVersion = null;
	
	private ConfigMap proxyusernames = null;
	private ConfigMap proxypasswords = null;
	private ConfigMap proxyservers = null;
	private ConfigMap proxyports = null;
	private ConfigMap timeouts = null;
	private ConfigMap ntlmdomains = null;
	private ConfigMap workstations = null;
	private ConfigMap authtypes = null;
    /**
     * Loaded by name at class initialization; when that class is not on the classpath the
     * ClassNotFoundException is ignored and the field stays null.
     */
    private static Class auth_mod = null;

	static {
		try {
			auth_mod = Class.forName("HTTPClient.AuthorizationModule");
		} catch (ClassNotFoundException e) {
			// ignore
		}
	}

	/**
	 * Drops the name from each per-name map and from the cache, then rewrites the file with the
	 * name as key and a "DELETION" marker as the old value. wsVersion is not touched because it is
	 * not per-name, and the checked ServiceException from store is rethrown unchecked.
	 */
	public synchronized void unregisterWebService(String name) {
		mappings.remove(name);
		usernames.remove(name);
		passwords.remove(name);
		ServiceInfo serviceInfo = (ServiceInfo) webservices.get(name);
		if (serviceInfo != null) {
        		// cleanup runs before the cache entry is removed, while the instance is still
        		// reachable; nothing happens when the service was never generated.
        		serviceInfo.cleanup();
		}
		webservices.remove(name);
		proxypasswords.remove(name);
		proxyports.remove(name);
		proxyservers.remove(name);
		proxyusernames.remove(name);
		timeouts.remove(name);
		ntlmdomains.remove(name);
		workstations.remove(name);
		authtypes.remove(name);
		try {
			store(name, null, "DELETION");
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Forces regeneration with the stored credentials: the cached ServiceInfo is cleaned up and
	 * dropped, a config map is rebuilt from the stored username, decrypted password, auth type,
	 * NTLM domain and workstation, and getWebServiceProxy then finds no cache entry and registers
	 * again. Proxy settings are not put into this map; getWebServiceProxy copies the stored ones
	 * in. The map has no "registerservice" key, so the stored settings are not rewritten and
	 * store() then saves the maps as they are.
	 */
	public synchronized void refreshWebService(String name) {		
		ServiceInfo serviceInfo = (ServiceInfo) webservices.get(name);
		if (serviceInfo != null) {
    			serviceInfo.cleanup();
		}
		webservices.remove(name);		
		HashMap config = new HashMap();
		config.put("username", usernames.get(name));
		Object enc = passwords.get(name);
		if (enc != null) {
			String encPassword = (String) enc;
			// Passwords are kept encrypted with the current seed, so the plain text is restored
			// before it is handed on to registration and the HTTP fetch.
			config.put("password", decryptPassword(encPassword));
		}
		Object authObject = authtypes.get(name);
		if (authObject != null) {
			config.put("authtype", (String) authObject);
		}
		Object domainObject = ntlmdomains.get(name);
		if (domainObject != null) {
			config.put("ntlmdomain", (String) domainObject);
		}
		Object workstationObject = workstations.get(name);
		if (workstationObject != null) {
			config.put("workstation", (String) workstationObject);
		}
		// Called for its side effect of regenerating and caching the ServiceInfo; the returned
		// proxy is discarded.
		getWebServiceProxy(name, config);
		try {
			store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	
	
	/**
	 * Username and password are put in only when the username is non-empty; a null or empty
	 * username leaves both out, so this call supplies no Basic credentials.
	 */
	public synchronized void registerWebService(String name, String wsdl, String username, String password) {
		HashMap config = new HashMap();
		if (username != null && username.length() > 0) {
			config.put("username", username);
			config.put("password", password);
		}
		registerWebService(name, wsdl, config);
	}
	
	/**
	 * Builds the stub output directory name, reads the connection settings from config, fetches
	 * and checks the WSDL and its imports, chooses a generator, regenerates stubs into a cleared
	 * directory and caches the ServiceInfo. Only when config holds a "registerservice" key, with
	 * any value, are the settings copied into the persistent maps, but after every successful
	 * generation the file is rewritten with an "ADDITION" marker. Failures before caching are
	 * logged and become ServiceStubGenerationException, except ApplicationException, which passes
	 * through unchanged.
	 */
	public synchronized void registerWebService(final String name, String wsdl, Map config) {
		String dir_name;
		
		if (name.startsWith("http://") || name.startsWith("https://")) {
			String serviceName = null;
			if (name.indexOf(".cfc") > -1) {
				serviceName = name.substring(name.lastIndexOf("/") + 1, name.indexOf(".cfc"));
			}

			StringBuilder outDirPath = new StringBuilder("WS_");
			if (null != serviceName) {
				outDirPath.append(serviceName);
				outDirPath.append("_");
			}
			outDirPath.append(name.hashCode());

			dir_name = outDirPath.toString();
		} else {
			// Any other name, such as an alias, is used as the directory name unchanged.
			dir_name = name;
		}
		
		// The generator version is appended later, so stubs for the same name under different
		// engines land in separate directories.
		String outputdir = stubdir + File.separator + dir_name;

		final String username = (String) config.get("username");
		final String password = (String) config.get("password");
		final String proxyServer = (String) config.get("proxyserver");
		Object o = config.get("proxyport");
		// The port may arrive as a number rather than a String, so it goes through Cast._String; a
		// missing port stays null.
		final String proxyPort = (o != null ? Cast._String(o) : null);
		final String proxyUser = (String) config.get("proxyuser");
		final String proxyPassword = (String) config.get("proxypassword");
		final String authtype = (String) config.get("authtype");
		final String workstation = (String) config.get("workstation");
		final String domain = (String) config.get("ntlmdomain");
		// Timeout in seconds; a missing or empty value stays 0. It is passed as is to
		// retrieveWSDL, which multiplies it by 1000, and it is stored as an Integer when the
		// service is registered.
		int to = 0;
		o = config.get("timeout");
		if (o != null && !"".equals(o)) {
			to = Cast._int(o);
		}
		final int timeout = to;
		String w2jargs = (String) config.get("wsdl2javaargs");

		ServiceInfo serviceInfo = null;
		// Temp files holding sanitized import sub-documents; deleted once stub generation is done,
		// even if it throws.
		final java.util.List<java.io.File> importTempFiles = new java.util.ArrayList<java.io.File>();
		// Sanitized import sub-documents keyed by the resolved URI they were fetched from, so they
		// can be checked again once the generator is known.
		final java.util.Map<String, Document> sanitizedImportDocuments = new java.util.HashMap<String, Document>();
		try {
			// Fetching and the first checks run privileged because they open network connections
			// and create temp files. The steps keep this order: neutralize comment payloads,
			// rewrite backslash import locations into URL form, guard the rewritten document, then
			// fetch and check each import. Rewriting comes first so the guard and the import
			// resolver both see the locations as they will be handed to the generator.
			Document wsdlDocument = (Document) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					Document wsdlDocument = retrieveWSDL(wsdl, username, password, timeout, proxyServer, proxyPort, proxyUser, proxyPassword, authtype, workstation, domain);
					// Neutralize Java source-injection payloads in the WSDL's
					// wsdl:documentation/jaxb:javadoc text before they can reach the generated stub.
					int neutralizedCount = JavaCommentSanitizer.neutralizeJavaSourceInjection(wsdlDocument);
					logWsdlNeutralization(neutralizedCount, name, wsdl);
					normalizeWsdlImportReferences(wsdlDocument, wsdl);
					// The generator is not chosen yet, so this pass uses the permissive
					// pattern-facet policy; the stricter policy, where it applies, is enforced
					// after the generator is known.
					rejectJavaLexicalBreakout(wsdlDocument, name, wsdl, WsdlJavaLexicalGuard.PatternFacetPolicy.ALLOW_QUOTE_AND_BACKSLASH);
					// The empty visited set starts the per-registration import count; temp files
					// and sanitized documents are collected into the outer collections so the
					// finally block and the second check below can reach them.
					resolveAndSanitizeWsdlImports(wsdlDocument, wsdl, name, username, password, timeout, proxyServer,
							proxyPort, proxyUser, proxyPassword, authtype, workstation, domain,
							WsdlJavaLexicalGuard.PatternFacetPolicy.ALLOW_QUOTE_AND_BACKSLASH,
							new HashSet<String>(), importTempFiles, sanitizedImportDocuments);
					return wsdlDocument;
				}
			});
			// The generator decides how strictly pattern facets are checked, so the root document and
			// every sanitized import are checked again with the generator's policy.
			ServiceInfoGeneratorStrategy generator = getServiceInfoGenerator(wsdl, wsdlDocument, getPropertyAsBoolean("savejava", config), config);
			// Only the exact Axis2 generator keeps the permissive policy; for Axis 1, CXF or any
			// other strategy, a quote or backslash in a pattern facet that passed the first check
			// is rejected here, both in the root document and in every import fetched above.
			WsdlJavaLexicalGuard.PatternFacetPolicy patternFacetPolicy = patternFacetPolicyForGenerator(generator);
			rejectJavaLexicalBreakout(wsdlDocument, name, wsdl, patternFacetPolicy);
			for (Map.Entry<String, Document> sanitizedImportDocument : sanitizedImportDocuments.entrySet()) {
				rejectJavaLexicalBreakout(sanitizedImportDocument.getValue(), name, sanitizedImportDocument.getKey(),
						patternFacetPolicy);
			}
			// For example ".../stubs/Orders" becomes ".../stubs/Orders_" plus the generator's
			// version string; that directory is emptied first so generation starts without files
			// from an earlier run.
			outputdir = outputdir + "_" + generator.getVersion();
			deleteStubOutputDirectory(outputdir);
			serviceInfo = generator.generateServiceInfo(name, outputdir, username, password, wsdl, wsdlDocument, w2jargs, config);
		} catch (PrivilegedActionException ex) {
			CFLogs.WEBSERVICE_LOG.info(ex);
			throw new ServiceStubGenerationException(name, wsdl, ex.getException());		
		} catch (ApplicationException apex) {
			CFLogs.WEBSERVICE_LOG.info(apex);
			throw apex;         
		} catch (Exception ex) {
			CFLogs.WEBSERVICE_LOG.info(ex);
			throw new ServiceStubGenerationException(name, wsdl, ex);
		} finally {
			// Delete the sanitized WSDL copies so none remain on disk.
			for (java.io.File importTempFile : importTempFiles) {
				// Runs on success and on failure; a file that delete could not remove but that no
				// longer exists is not reported.
				if (!importTempFile.delete() && importTempFile.exists()) {
					CFLogs.WEBSERVICE_LOG.warn("Unable to delete temp file " + importTempFile.getAbsolutePath());
				}
			}
		}

		// Reached only when generation succeeded, since every failure above throws; the cache key
		// is the name the ServiceInfo reports.
		webservices.put(serviceInfo.getName(), serviceInfo);
		Object registerService = config.get("registerservice");
		if (null != registerService) {
			mappings.put(name, wsdl);
			usernames.put(name, (username != null ? username : ""));
			// The password is stored encrypted with the current seed; every other null setting is
			// stored as an empty string, and the timeout as an Integer.
			passwords.put(name, (password != null ? encryptPassword(password) : ""));
			proxypasswords.put(name, (proxyPassword != null ? proxyPassword : ""));
			proxyports.put(name, (proxyPort != null ? proxyPort : ""));
			proxyservers.put(name, (proxyServer != null ? proxyServer : ""));
			proxyusernames.put(name, (proxyUser != null ? proxyUser : ""));
			timeouts.put(name, Integer.valueOf(timeout));
			authtypes.put(name, (authtype != null ? authtype : ""));
			ntlmdomains.put(name, (domain != null ? domain : ""));
			workstations.put(name, (workstation != null ? workstation : ""));
		}
		try {
			// store runs privileged because it writes the settings file; it runs even when
			// "registerservice" was absent, and then the maps are written as they were.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					store(name, "ADDITION", null);
					return null;
				}
			});
		} catch (PrivilegedActionException pex) {
			CFLogs.WEBSERVICE_LOG.info(pex);
			throw new ServiceRuntimeException(pex.getException());
		} catch (Exception ex) {
			CFLogs.WEBSERVICE_LOG.info(ex);
			throw new ServiceRuntimeException(ex);
		}
	}
	
	/**
	 * Chooses the stub generator by the first rule that gives an answer. A version set on
	 * ServiceProxyContext wins and is cleared: "3" selects the CXF strategy, "1" Axis 1, anything
	 * else Axis2. Otherwise a "wsversion" config value, or the application's
	 * wssettings.version.consume, must be 1 or 2. Failing those, a WSDL URL ending in "wsdl2"
	 * means Axis2, a root comment naming ColdFusion as creator means Axis 1, and last the style of
	 * the chosen binding decides.
	 */
	private ServiceInfoGeneratorStrategy getServiceInfoGenerator(String wsdl, Document wsdlDocument, boolean saveJava, Map config) throws WSDLException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		ServiceProxyContext context = ServiceProxyContext.getInstance();
		String version = context.getVersion();
		
		if (null != version) {
			// Cleared right after reading, so a version set through the context is used once and
			// does not steer the next registration.
			context.clear();
			if (version.equals("3")) {
				CFLogs.WEBSERVICE_LOG.info("Using CXF for SharePoint service: " + wsdl);
				// Loaded by name and built through its (XmlRpcService, boolean) constructor, so
				// this class needs no compile-time link to the CXF strategy; a missing class
				// surfaces as ClassNotFoundException.
				Class<?> cxfStrategyClass = Class.forName("coldfusion.sharepoint.cxf.proxy.SharePointCxfServiceInfoGeneratorStrategy");
				Constructor<?> constructor = cxfStrategyClass.getConstructor(XmlRpcService.class, boolean.class);
				return (ServiceInfoGeneratorStrategy) constructor.newInstance(this, saveJava);
			} else if (version.equals("1")) {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis1", new Object[]{wsdl}));
				return new Axis1ServiceInfoGeneratorStrategy(this, saveJava);
			} else {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis2", new Object[]{wsdl}));
				return new Axis2ServiceInfoGeneratorStrategy(this, saveJava);
			}
		} else {
			// An explicit "wsversion" in config overrides the application setting; the application
			// scope is consulted only when it is absent.
			Object versionObj = config.get("wsversion");
			if (null == versionObj) {
				ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
				if (appScope != null) {
					Map appSettings = appScope.getApplicationSettingsMap();
					if (appSettings != null) {
						Map wssettings = (Map) appSettings.get("wssettings");
						if (null != wssettings) {
							Map versionMap = (Map) wssettings.get("version");
							if (null != versionMap) {
								versionObj = versionMap.get("consume");
								if (versionObj != null) {
									// Converting through int lets a numeric setting compare as
									// text below, so a number 1 becomes "1".
									version = Cast._String(Cast._int(versionObj, false));
								}
							}
						}
					}
				}
			} else {
				version = Cast._String(Cast._int(versionObj, false));
			}
		}
		
		if (null != version) {
			// Only this path is validated; "3", for example, throws
			// InvalidWebServiceVersionForConsumptionException here, while the same value from
			// ServiceProxyContext selects CXF above.
			validateWsVersion(version, wsdl);
			if (version.equals("1")) {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis1", new Object[]{wsdl}));
				return new Axis1ServiceInfoGeneratorStrategy(this, saveJava);
			} else {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis2", new Object[]{wsdl}));
				return new Axis2ServiceInfoGeneratorStrategy(this, saveJava);
			}
		}

		if (wsdl.endsWith("wsdl2")) {
			return new Axis2ServiceInfoGeneratorStrategy(this, saveJava);
		} else {
			boolean isAxis1CommentPresent = false;
			// Only comments that are direct children of the document's first child node are
			// examined; comments deeper in the tree do not count.
			Node definitionNode = wsdlDocument.getChildNodes().item(0);
			if (null != definitionNode) {
				NodeList childNodes = definitionNode.getChildNodes();
				int length = childNodes.getLength();
				for (int i = 0; i < length; i++) {
					Node node = childNodes.item(i);
					if (node.getNodeType() == Node.COMMENT_NODE) {
						Comment comment = (Comment) node;
						String data = comment.getData();
						if (null != data) {
							// A plain substring test on the comment text; the first match ends the
							// scan.
							if (data.contains("WSDL created by ColdFusion")) {
								isAxis1CommentPresent = true;
								break;
							}
						}
					}
				}
			}

			if (isAxis1CommentPresent) {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis1", new Object[]{wsdl}));
				return new Axis1ServiceInfoGeneratorStrategy(this, saveJava);
			}

			// With a "port" setting the binding is found through that port, and an unknown port
			// throws InvalidPortException; without one the first non-null binding in the map is
			// used.
			String portName = (String) config.get("port");
			Definition definition = readWSDL(wsdl, wsdlDocument);
			Map bindings = definition.getBindings();
			Binding binding = null;
			if (portName != null) {
				String bindingName = getBindingNameForPort(definition, portName);
				if (null == bindingName) {
					throw new InvalidPortException(portName);
				}
				binding = getPortBinding(bindings, bindingName);
			} else {
				binding = getAvailablePortBinding(bindings);
			}

			// Document style, an unspecified style or an HTTP binding selects Axis2; RPC style
			// selects Axis 1.
			if (isAxis2BindingType(binding)) {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis2", new Object[]{wsdl}));
				return new Axis2ServiceInfoGeneratorStrategy(this, saveJava);
			} else {
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "XmlRpcServiceImpl.usingAxis1", new Object[]{wsdl}));
				return new Axis1ServiceInfoGeneratorStrategy(this, saveJava);
			}
		}
	}

    /**
     * Parses the already fetched DOM into a WSDL Definition. Under a security manager the parse
     * runs privileged but limited to wsdlFactorySandboxPerms by the three-argument doPrivileged,
     * so the block adds no rights beyond reading wsdl.properties.
     */
    private Definition readWSDL(final String wsdl, final Document wsdlDocument) throws WSDLException {
        if (System.getSecurityManager() == null) {
            return _readWSDL(wsdl, wsdlDocument);
        } else {
            try {
                return (Definition) AccessController.doPrivileged(new PrivilegedExceptionAction<Definition>() {
                            public Definition run() throws Exception {
                            return _readWSDL(wsdl, wsdlDocument);
                        }
                    }, null, wsdlFactorySandboxPerms);
            } catch (PrivilegedActionException e) {
                // A WSDLException is unwrapped so callers see the declared type; any other checked
                // exception is rethrown as RuntimeException.
                if(e.getException() instanceof WSDLException)
                    throw (WSDLException)e.getException();
                else
                    throw new RuntimeException(e.getException());
            }
        } 
    }

    private Definition _readWSDL(String wsdl, Document wsdlDocument) throws WSDLException {
        WSDLReader wsdlReader = ParserUtils.createSecureWSDLReader();
        String documentBaseURI = null;
        int lastSlashIndex = wsdl.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            documentBaseURI = wsdl.substring(0, lastSlashIndex + 1);
        }
        return wsdlReader.readWSDL(documentBaseURI, wsdlDocument);
  }

	/**
	 * Accepts exactly the strings "1" and "2"; anything else throws.
	 */
	private void validateWsVersion(String version, String wsdl) {
		if(!"1".equals(version) && !"2".equals(version)) {
			throw new InvalidWebServiceVersionForConsumptionException(version, wsdl);
		}
	}
	
	/**
	 * Walks the services in the map's iteration order and returns the local name of the binding
	 * used by the first service that has a port of this name, or null when none has it.
	 */
	private String getBindingNameForPort(Definition definition, String portName) {
		Map services = definition.getServices();
		Iterator iterator = services.keySet().iterator();
		while(iterator.hasNext()) {
			QName serviceName = (QName) iterator.next();
			Service service = (Service) services.get(serviceName);
			Port port = service.getPort(portName);
			if(null != port)
				return port.getBinding().getQName().getLocalPart();
		}
		return null;
	}

	/**
	 * Decides from the first extensibility element that is a SOAP 1.1, SOAP 1.2 or HTTP binding. A
	 * SOAP binding without its own style takes the first style declared on any of its operations.
	 * The result is false only for "rpc" style and for bindings with none of these elements;
	 * style="document", or no style anywhere, returns true.
	 */
	private boolean isAxis2BindingType(Binding binding) {
		List bindingExtEls = binding.getExtensibilityElements();
		for (Object extEls : bindingExtEls) {
			if (SOAPBinding.class.isInstance(extEls)) {
				SOAPBinding soapBinding = (SOAPBinding) extEls;
				String style = soapBinding.getStyle();
				// When the binding leaves the style out, operations are scanned in order and the
				// first non-null operation style ends both loops.
				if (null == style) {
					List operations = binding.getBindingOperations();
					for (Object object : operations) {
						BindingOperation operation = (BindingOperation) object;
						List extensibilityElements = operation.getExtensibilityElements();
						for (Object object2 : extensibilityElements) {
							if (!SOAPOperation.class.isInstance(object2))
								continue;
							SOAPOperation soapOperation = (SOAPOperation) object2;
							style = soapOperation.getStyle();
							if (null != style) {
								break;
							}
						}
						if (null != style) {
							break;
						}
					}
				}
				// A style still null after the scan counts as non-rpc, so the binding selects
				// Axis2.
				return !"rpc".equals(style);
			} else if (SOAP12Binding.class.isInstance(extEls)) {
				SOAP12Binding soapBinding = (SOAP12Binding) extEls;
				String style = soapBinding.getStyle();
				if (null == style) {
					List operations = binding.getBindingOperations();
					for (Object object : operations) {
						BindingOperation operation = (BindingOperation) object;
						List extensibilityElements = operation.getExtensibilityElements();
						for (Object object2 : extensibilityElements) {
							if (!SOAP12Operation.class.isInstance(object2))
								continue;
							SOAP12Operation soap12Operation = (SOAP12Operation) object2;
							style = soap12Operation.getStyle();
							if (null != style) {
								break;
							}
						}
						if (null != style) {
							break;
						}
					}
				}
				return !"rpc".equals(style);
			} else if (HTTPBinding.class.isInstance(extEls)) {
				// An HTTP binding carries no SOAP style and selects Axis2.
				return true;
			}
		}

		// No SOAP or HTTP binding element was found, which selects Axis 1.
		return false;
	}

	/**
	 * Returns the first non-null value in the map's iteration order, so with several bindings the
	 * choice follows that order; an empty map throws NoPortException.
	 */
	private Binding getAvailablePortBinding(Map bindings) {
		Binding binding = null;
		QName key = null;
		Iterator iterator = bindings.keySet().iterator();
		while(iterator.hasNext()) {
			key = (QName) iterator.next();
			binding = (Binding) bindings.get(key);
			if(null != binding) break;
		}
		if (null == binding)
			throw new NoPortException();
		return binding;
	}

	private Binding getPortBinding(Map bindings, String bindingName) {
		Iterator iterator = bindings.keySet().iterator();
		while(iterator.hasNext()) {
			QName key = (QName) iterator.next();
			// Matches on the local part only, so bindings that differ just by namespace are not
			// told apart and the first one found wins.
			if(key.getLocalPart().equals(bindingName))
				return (Binding) bindings.get(key);
		}
		// The exception carries the binding name here, not a port name.
		throw new InvalidPortException(bindingName);
	}

	/**
	 * Returns a proxy for a service, registering it on first use. Stored settings are read
	 * together under the lock; a non-empty per-call value then overrides its group (username with
	 * password, proxy server with user, password and port, NTLM domain with workstation, auth type
	 * alone), and otherwise the stored values are written into config so a registration below sees
	 * them. A call with only "username" set uses that name and whatever "password" the call gave,
	 * even null, but keeps the stored proxy.
	 */
	public ServiceProxy getWebServiceProxy(final String name, final Map config) {
		String port = (String) config.get("port");
		String wsdl;
		String username;
		String password;
		ServiceInfo serviceInfo;		
		String proxyserver;
		String proxyport;
		String proxyusername;
		String proxypassword;
		String authtype;
		String domain;
		String workstation;
		// Only the reads are locked; registration below locks again through registerWebService,
		// and the cache is read after it.
		synchronized(this) {
			wsdl = (String)mappings.get(name);
			username = (String)usernames.get(name);
			password = decryptPassword((String)passwords.get(name));
			serviceInfo = (ServiceInfo) webservices.get(name);
			proxyserver = (String)proxyservers.get(name);
			proxyport = (String)proxyports.get(name);
			proxyusername = (String)proxyusernames.get(name);
			proxypassword = (String)proxypasswords.get(name);
			authtype = (String)authtypes.get(name);
			domain = (String)ntlmdomains.get(name);
			workstation = (String)workstations.get(name);
		}

		String localUserName = (String) config.get("username");
		if (localUserName != null && localUserName.length() > 0) {
			username = localUserName;
			password = (String) config.get("password");
		} else {
			config.put("username", username);
			config.put("password", password);
		}
		
		String localProxyServer = (String) config.get("proxyserver");
		if (localProxyServer != null && localProxyServer.length() > 0) {
			proxyserver = localProxyServer;
			proxyusername = (String) config.get("proxyuser");
			proxypassword = (String) config.get("proxypassword");
			proxyport = (String) config.get("proxyport");
		} else {
			config.put("proxyuser", proxyusername);
			config.put("proxypassword", proxypassword);
			config.put("proxyserver", proxyserver);
			config.put("proxyport", proxyport);
		}

		String localDomain = (String) config.get("ntlmdomain");
		if (localDomain != null && localDomain.length() > 0) {
			domain = localDomain;
			workstation = (String) config.get("workstation");
		} else {
			config.put("ntlmdomain", domain);
			config.put("workstation", workstation);
		}

		String localauthType = (String) config.get("authtype");
		if (localauthType != null && localauthType.length() > 0) {
			authtype = localauthType;
		} else {
			config.put("authtype", authtype);
		}
		
		// "refreshwsdl" drops the cached ServiceInfo for this call and is removed from config, so
		// the same map reused later does not force another regeneration.
		boolean refresh = getPropertyAsBoolean("refreshwsdl", config);
		if (refresh) {
			serviceInfo = null;
			config.remove("refreshwsdl");
		}

		if (serviceInfo == null) {
			// Without a stored mapping the name itself is taken as the WSDL URL, so a URL can
			// serve directly as the service name.
			if (wsdl == null) {
				wsdl = name;
			}
			// Checked before registration starts; non-http(s) values return from
			// checkOutboundWsdlUrl without a check.
			checkOutboundWsdlUrl(wsdl);
			registerWebService(name, wsdl, config);
		}
		// Read back after a possible registration; null when nothing is cached under this name,
		// for example when the ServiceInfo reports a name that differs from it.
		ServiceInfo si = (ServiceInfo)webservices.get(name);
		if (si == null) {
			throw new RuntimeException("Failed to create ServiceInfo for: " + name);
		}
		ServiceProxy serviceProxy = si.getServiceProxy(port, new CFUserCredential(username, password, authtype, domain, workstation));
		// The proxy is applied only when a server is known, and proxy user and password only when
		// a user is known.
		if (proxyserver != null) {
			serviceProxy.setProxyServer(proxyserver);
			serviceProxy.setProxyPort(proxyport);
			if (proxyusername != null ) {
				serviceProxy.setProxyUser(proxyusername);
				serviceProxy.setProxyPassword(proxypassword);
			}
		}

		// The timeout comes only from config, not from the stored timeouts; 0, missing or empty
		// leaves the proxy's own timeout.
		int timeout = 0;
        Object o = config.get("timeout");
		if (o != null && !"".equals(o)) {
			timeout = Cast._int(o);
		}
		if (timeout != 0) {
			serviceProxy.setTimeout(timeout);    
		}
		return serviceProxy;
	}

	/**
	 * Registering as an observer here is what lets update() receive the seed; the jcifs encoding
	 * is a static setting for that library.
	 */
	public void start() throws ServiceException {
		super.start();
		PasswordUtils.getInstance().addObserver(this);

	Config.setProperty("jcifs.encoding", "ASCII");
	}	

	/**
	 * Reads a Vector with a positional layout: eight maps always, wsVersion as the ninth when
	 * present, then the auth-type, domain and workstation maps. Each map is bound to this service
	 * and its name with init. With eight entries wsVersion stays null, and with fewer than ten the
	 * last three maps start empty. Any failure, including a short or mistyped file, becomes
	 * ServiceException.
	 */
	public void load() throws ServiceException	{
		try	{
			Vector v = (Vector)deserialize(file);
			int pos = 0;
			mappings = (ConfigMap)v.elementAt(pos++);
			mappings.init(this, "mappings");
			usernames = (ConfigMap)v.elementAt(pos++);
			usernames.init(this, "usernames");
			passwords = (ConfigMap)v.elementAt(pos++);
			passwords.init(this, "passwords");
			proxyservers = (ConfigMap)v.elementAt(pos++);
			proxyservers.init(this, "proxyservers");
			proxyports = (ConfigMap)v.elementAt(pos++);
			proxyports.init(this, "proxyports");
			proxyusernames = (ConfigMap)v.elementAt(pos++);
			proxyusernames.init(this, "proxyusernames");
			proxypasswords = (ConfigMap)v.elementAt(pos++);
			proxypasswords.init(this, "proxypasswords");
			timeouts = (ConfigMap)v.elementAt(pos++);
			timeouts.init(this, "timeouts");
			// pos is 8 here, so the ninth element is read only when the file has one.
			if (v.size() >= 9) {
				wsVersion = (ConfigMap)v.elementAt(pos++);
				wsVersion.init(this, "wsVersion");	
			}
			if (v.size() >= 10) {
				authtypes = (ConfigMap)v.elementAt(pos++);
				authtypes.init(this, "authtypes");
				ntlmdomains = (ConfigMap)v.elementAt(pos++);
				ntlmdomains.init(this, "ntlmdomains");
				workstations = (ConfigMap)v.elementAt(pos++);
				workstations.init(this, "workstations");
			} else {
				// Files without these settings get fresh empty maps, so later lookups by name find
				// no entry instead of failing on null.
				authtypes = new ConfigMap();
				authtypes.init(this, "authtypes");
				ntlmdomains = new ConfigMap();
				ntlmdomains.init(this, "ntlmdomains");
				workstations = new ConfigMap();
				workstations.init(this, "workstations");
			}
			// The stub root is created on load so generation can write below it.
			new File(stubdir).mkdirs();
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	/**
	 * Saves all maps without change details.
	 */
	public void store() throws ServiceException	{
		store(null, null, null);
	}

        /**
         * Writes twelve entries in exactly the order load reads them;
         * initializeEngineVersionIfNull keeps the ninth slot from being null, so a file in an
         * older layout is rewritten in the full layout. key, value and oldValue go to
         * ServiceBase.serialize unchanged; callers pass a service name with "ADDITION" or
         * "DELETION", or the version key with the new and old version.
         */
        public void store(Object key, Object value, Object oldValue) throws ServiceException {
		Vector v = new Vector();
		v.addElement(mappings);
		v.addElement(usernames);
		v.addElement(passwords);
		v.addElement(proxyservers);
		v.addElement(proxyports);
		v.addElement(proxyusernames);
		v.addElement(proxypasswords);
		v.addElement(timeouts);
		initializeEngineVersionIfNull();
		v.addElement(wsVersion);
		v.add(authtypes);
		v.add(ntlmdomains);
		v.add(workstations);
		serialize(v, file, true, key, value, oldValue);
	}

	/**
	 * A missing value, or one Cast cannot turn into a boolean, yields false instead of an error,
	 * so a malformed flag leaves the option off.
	 */
	private boolean getPropertyAsBoolean(final String prop, final Map config) {
		boolean value = false;
		Object v = config.get(prop);
		if (v != null) {
			try {
				value = Cast._boolean(v);
			} catch (Cast.BooleanConversionException e)	{
				// ignore
			}
		}
		return value;
	}

    /*
     * Downloads and parses the WSDL, handling authentication and proxy settings here.
     */
     private Document retrieveWSDL(String wsdl, String username, String password, int timeout,
                    String proxyServer, String proxyPort, String proxyUser, String proxyPassword,
                    String authType, String workstation, String domain)
                    throws CantFindWSDLException, BadWsdlXMLException {

		// Every failure below, other than an ApplicationException, ends as CantFindWSDLException
		// carrying the exception's text; that includes a malformed URL or a non-numeric proxy
		// port.
		try {	
            URL u = new URL(wsdl);

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            // Cookies set by the WSDL host are ignored.
            requestBuilder.setCookieSpec("ignoreCookies");

			HttpGet httpget = new HttpGet(u.toString());

			// NTLM authenticates a connection over several round trips, so the connection is kept
			// open and NTLM is preferred; in every other case the server is asked to close the
			// connection.
			boolean ntlmAuth = isNTLMAuth(authType);
			if (!ntlmAuth)
				httpget.addHeader("Connection", "close");
			else
				requestBuilder.setTargetPreferredAuthSchemes(Arrays.asList("NTLM"));

			// Accept gzip but not deflate content encoding
			httpget.addHeader("Accept-Encoding", "gzip, deflate;q=0");
			
			// Refuse deflate transfer coding
			httpget.addHeader("TE", "deflate;q=0");

            // The timeout is in seconds and both limits take milliseconds: 30 becomes 30000.
            requestBuilder.setSocketTimeout(timeout * 1000);
            requestBuilder.setConnectTimeout(timeout * 1000);

            // Credentials in the URL itself win over the parameters; a username without a password
            // is sent as just the name, with no colon.
            String auth = null;
            if (u.getUserInfo() != null) {
                auth = u.getUserInfo();
            } else if (username != null && username.length() > 0) {
                auth = (password == null ? username : (username + ':' + password));
            }

            // Basic credentials are sent up front as a header built from ISO-8859-1 bytes; with
            // NTLM they go through the credentials provider instead.
            if (auth != null && !ntlmAuth) {
                httpget.addHeader("Authorization", "Basic " + Base64Encoder.encode(auth.getBytes("ISO-8859-1")));
            }

            // An explicit proxy needs both a non-blank server and port; a non-numeric port makes
            // parseInt throw, which ends as CantFindWSDLException.
            boolean isProxySpecified = StringUtils.isNotBlank(proxyServer) && StringUtils.isNotBlank(proxyPort);

            if (isProxySpecified) {
                int pport = Integer.parseInt(proxyPort);
                requestBuilder.setProxy(new HttpHost(proxyServer, pport));
            }

            // With an explicit or system proxy, a blank proxy user is replaced by the
            // http.proxyUser and http.proxyPassword system properties, and the header is sent only
            // when both end up non-blank.
            if (isProxySpecified || systemProxyIsSet) {
                // Fall back to the system proxy credentials when no proxy user was given
                if (StringUtils.isBlank(proxyUser)) {
                    proxyUser = System.getProperty("http.proxyUser");
                    proxyPassword = System.getProperty("http.proxyPassword");
                }
                if (StringUtils.isNotBlank(proxyUser) && StringUtils.isNotBlank(proxyPassword))
                    httpget.addHeader("Proxy-Authorization",
                        "Basic " + Base64Encoder.encode((proxyUser + ':' + proxyPassword).getBytes("ISO-8859-1")));
            }

            HttpClientContext context = null;
            // NTLM credentials apply to any host and port through a per-request context; with
            // neither NTLM nor proxy credentials the context stays null and the client uses its
            // defaults.
            if (ntlmAuth) {
                NTCredentials creds = new NTCredentials(username, password, workstation, domain);
                context = HttpClientContext.create();
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(AuthScope.ANY, creds);
                context.setCredentialsProvider(credsProvider);
            }

            // The proxy credentials are kept for the proxy host, beside any NTLM credentials.
            if (null != proxyServer && !proxyServer.isEmpty() && null != proxyUser && !proxyUser.isEmpty() && null != proxyPassword && !proxyPassword.isEmpty()) {
                // Proxy credentials are added for the proxy host on any port, into the NTLM
                // context when one exists so both sets are available; the proxy user here is the
                // one after the system-property fallback above.
                if (context == null) {
                    context = HttpClientContext.create();
                    context.setCredentialsProvider(new BasicCredentialsProvider());
                }
                context.getCredentialsProvider().setCredentials(new AuthScope(proxyServer, AuthScope.ANY_PORT),
                        new UsernamePasswordCredentials(proxyUser, proxyPassword));
            }

            HttpResponse response = null;
            Document doc = null;
            try {
                // useSystemProperties makes the client honour the JVM's standard HTTP settings,
                // such as the system proxy properties.
                HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                        .setDefaultRequestConfig(requestBuilder.build())
                        .setRedirectStrategy(new SsrfValidatingRedirectStrategy())
                        .useSystemProperties();

                HttpClient httpClient = clientBuilder.build();
                response = httpClient.execute(httpget, context);
                // throw error on non-success status
                int code = response.getStatusLine().getStatusCode();
                // Any status outside 200 to 299 fails, reported as for example "404 Not Found";
                // being an ApplicationException, it passes the outer catch unchanged.
                if (code < 200 || code > 299) {
                    throw new CantFindWSDLException(wsdl, code + " " + response.getStatusLine().getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();

                // The entity is wrapped once per listed content encoding, in header order, so
                // "gzip" gives a GzipDecompressingEntity; deflate is still decoded even though the
                // request refused it.
                if (entity != null) {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (int i = 0; i < codecs.length; i++) {
                            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            }

                            if (codecs[i].getName().equalsIgnoreCase("deflate")) {
                                response.setEntity(new DeflateDecompressingEntity(response.getEntity()));
                            }
                        }
                    }
                }

                // A SAX parse error becomes BadWsdlXMLException rather than a fetch error.
                DocumentBuilderFactory factory = ParserUtils.createSecureDocumentBuilderFactory();

                DocumentBuilder builder = factory.newDocumentBuilder();
                // wsdl parsing
                doc = builder.parse(new InputSource(response.getEntity().getContent()));

            } catch (SAXException ex) {
                throw new BadWsdlXMLException(ex);
            } finally {
                // The content stream is closed on every path once a response exists; any error
                // while closing is ignored so it cannot replace the outcome above.
                if (response != null) {
                    try {
                        response.getEntity().getContent().close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            // Reached only after a successful parse, so the log records only downloads that
            // produced a document.
            CFLogs.WEBSERVICE_LOG.info("Downloaded the wsdl " + wsdl);
            return doc;
        } catch (ApplicationException appex) {
                throw appex;
        } catch (Exception e) {
            throw new CantFindWSDLException(wsdl, e.toString());
        }    

    }

	/**
	 * Logs to CFLogs.SECURITY_LOG how many Java source-injection payloads were neutralized in a
	 * WSDL document.
	 */
	private void logWsdlNeutralization(int neutralizedCount, String serviceName, String wsdlUrl) {
		// Nothing is logged for a document with no neutralized payloads.
		if (neutralizedCount > 0) {
			CFLogs.SECURITY_LOG.warn("Neutralized " + neutralizedCount
					+ " Java source-injection payload(s) in wsdl:documentation/jaxb:javadoc text while"
					+ " registering web service '" + serviceName + "' from WSDL " + wsdlUrl);
		}
	}

	/**
	 * Compares the exact class, so a subclass of the Axis2 strategy, a null generator and every
	 * other strategy get the strict policy that rejects quotes and backslashes in pattern facets.
	 */
	static WsdlJavaLexicalGuard.PatternFacetPolicy patternFacetPolicyForGenerator(ServiceInfoGeneratorStrategy generator) {
		return generator != null && generator.getClass().equals(Axis2ServiceInfoGeneratorStrategy.class)
				? WsdlJavaLexicalGuard.PatternFacetPolicy.ALLOW_QUOTE_AND_BACKSLASH
				: WsdlJavaLexicalGuard.PatternFacetPolicy.REJECT_QUOTE_AND_BACKSLASH;
	}

	/**
	 * Rejects a WSDL document containing a value that could break out of a Java literal or comment
	 * in the generated stub.
	 */
	private void rejectJavaLexicalBreakout(Document doc, String serviceName, String wsdlUrl,
			WsdlJavaLexicalGuard.PatternFacetPolicy patternFacetPolicy) {
		// A null result means nothing was found; otherwise the details go to the security log and
		// the caller gets a localized CantFindWSDLException that fails the registration.
		WsdlJavaLexicalGuard.Violation violation = WsdlJavaLexicalGuard.findViolation(doc, patternFacetPolicy);
		if (violation == null) return;
		CFLogs.SECURITY_LOG.warn("Rejected WSDL for web service '" + serviceName + "' from " + wsdlUrl + ": value at "
				+ violation.getLocation() + " contains a " + violation.getReason()
				+ ", which could inject Java code into the generated web service stub.");
		throw new CantFindWSDLException(wsdlUrl, RB.getString(this, "XmlRpcServiceImpl.javaLexicalBreakout",
				new Object[]{violation.getLocation(), violation.getReason()}));
	}

	/**
	 * Rewrites backslash-separated wsdl:import and xsd:import/include/redefine locations into URL
	 * form, resolved against the base URI.
	 */
	static void normalizeWsdlImportReferences(Document doc, String baseUri) {
		// Elements are gathered by local name in any namespace, but only WSDL 1.1 import elements
		// with a location attribute and XML Schema import, include and redefine elements with a
		// schemaLocation attribute are changed. A reference is replaced only when
		// normalizeWsdlImportReference returns a value; null leaves it as written. A null
		// document, root or base returns without change.
		if (doc == null || doc.getDocumentElement() == null || baseUri == null) return;
		List<Element> importLikeElements = new ArrayList<Element>();
		addElementsByLocalName(doc, "import", importLikeElements);
		addElementsByLocalName(doc, "include", importLikeElements);
		addElementsByLocalName(doc, "redefine", importLikeElements);
		for (Element importElement : importLikeElements) {
			// Null means the element is outside those two namespaces or lacks the attribute, so it
			// is skipped.
			String attributeName = getWsdlImportReferenceAttributeName(importElement);
			if (attributeName == null) continue;
			String rawLocation = importElement.getAttribute(attributeName);
			String normalizedLocation = normalizeWsdlImportReference(rawLocation, baseUri);
			if (normalizedLocation != null)
				importElement.setAttribute(attributeName, normalizedLocation);
		}
	}

	private static String getWsdlImportReferenceAttributeName(Element element) {
		String namespaceUri = element.getNamespaceURI();
		String localName = element.getLocalName();
		// A DOM built without namespace support has no local name; its namespace URI is then also
		// null, so such elements never match below.
		if (localName == null) localName = element.getNodeName();
		if ("http://schemas.xmlsoap.org/wsdl/".equals(namespaceUri)
				&& "import".equals(localName)
				&& element.hasAttribute("location")) {
			return "location";
		}
		if ("http://www.w3.org/2001/XMLSchema".equals(namespaceUri)
				&& ("import".equals(localName)
						|| "include".equals(localName)
						|| "redefine".equals(localName))
				&& element.hasAttribute("schemaLocation")) {
			return "schemaLocation";
		}
		return null;
	}

	private static String normalizeWsdlImportReference(String rawLocation, String baseUri) {
		if (rawLocation == null || rawLocation.trim().length() == 0) return null;
		if (rawLocation.indexOf('\\') < 0) return null;
		// The guard runs on the slash form before anything is rewritten, so a rewrite never puts
		// in a value the guard flags.
		String slashLocation = rawLocation.replace('\\', '/');
		// Leave the original value in place when the slash form would trip the lexical guard.
		if (WsdlJavaLexicalGuard.findViolation(slashLocation) != null) return null;
		// A Windows path used as base is not a URL, so a MalformedURLException here is expected
		// and baseUrl stays null.
		URL baseUrl = null;
		try {
			baseUrl = new URL(baseUri);
		} catch (MalformedURLException ignore) {
			// The base may be a Windows path rather than a URL.
		}
		// A drive path also looks like a URI with a one-letter scheme, so it is tested before
		// looksLikeAbsoluteUri; from an http(s) base it stays unchanged.
		if (isWindowsAbsolutePath(slashLocation)) {
			if (baseUrl != null && isHttpOrHttps(baseUrl)) return null;
			return toWindowsFileUri(slashLocation);
		}
		// Values such as "urn:a\b" already carry a scheme and are not resolved.
		if (looksLikeAbsoluteUri(slashLocation)) return null;

		String slashBaseUri = baseUri.replace('\\', '/');
		// For a base such as "C:\svc\main.wsdl", the directory "C:/svc" is joined with
		// "xsd/types.xsd" and turned into a file URI; a base ending in "/" is itself the
		// directory.
		if (isWindowsAbsolutePath(slashBaseUri) && !looksLikeAbsoluteUri(slashLocation)) {
			File baseFile = new File(slashBaseUri);
			File baseDirectory = slashBaseUri.endsWith("/") ? baseFile : baseFile.getParentFile();
			if (baseDirectory != null) {
				return toWindowsFileUri((baseDirectory.getPath() + "/" + slashLocation).replace('\\', '/'));
			}
		}
		try {
			// A base that did not parse above fails again here, and the value is left unchanged.
			if (baseUrl == null) baseUrl = new URL(baseUri);
			// Absolute references from an http(s) base are left unchanged.
			if (isHttpOrHttps(baseUrl) && looksLikeAbsoluteUri(slashLocation)) return null;
			// Resolution follows java.net.URL relative rules, so ".." segments and a leading "/"
			// resolve against the base's directory and host.
			return new URL(baseUrl, slashLocation).toString();
		} catch (MalformedURLException mfe) {
			// Leave malformed values unchanged.
			return null;
		}
	}

	/**
	 * The empty host and the leading slash give a file URI with an empty authority; a syntax error
	 * returns null so the original value stays.
	 */
	private static String toWindowsFileUri(String slashPath) {
		try {
			return new URI("file", "", "/" + slashPath, null).toString();
		} catch (URISyntaxException use) {
			return null;
		}
	}

	/**
	 * Matches only a letter, a colon and a slash, as in "C:/x"; "C:x" and a bare "C:" do not
	 * count.
	 */
	private static boolean isWindowsAbsolutePath(String value) {
		return value != null && value.length() >= 3 && Character.isLetter(value.charAt(0))
				&& value.charAt(1) == ':' && value.charAt(2) == '/';
	}

	// RFC 3986 scheme is ALPHA *(ALPHA / DIGIT / "+" / "-" / ".") followed by ':'.
	private static boolean looksLikeAbsoluteUri(String value) {
		if (value == null) return false;
		int colon = value.indexOf(':');
		if (colon <= 0) return false;
		for (int i = 0; i < colon; i++) {
			char ch = value.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '-' && ch != '.') return false;
		}
		return Character.isLetter(value.charAt(0));
	}

	/**
	 * The protocol is compared ignoring case.
	 */
	private static boolean isHttpOrHttps(URL url) {
		return "http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol());
	}

	// Upper bound on WSDL sub-document (import) fetches per service registration; it also stops
	// cyclic imports from looping forever.
	private static final int MAX_WSDL_IMPORTS = 50;

	private static final String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";
	private static final String XML_SCHEMA_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

	// Timeout, in seconds, for fetching an imported sub-document when the caller gave none.
	private static final int IMPORT_FETCH_TIMEOUT_FLOOR_SECONDS = 30;

	/**
	 * Resolves the WSDL/XSD {@code xsd:import}, {@code wsdl:import}, {@code xsd:include}, and
	 * {@code xsd:redefine} references in a fetched WSDL document. For each reference, the location
	 * is resolved
	 * relative to {@code baseUri} and the referenced sub-document is re-fetched with the calling
	 * service's credentials/timeouts. Each fetched sub-document is sanitized, lexically guarded,
	 * recursively processed, then written to a temp file and its reference rewritten to that path.
	 */
	private void resolveAndSanitizeWsdlImports(Document doc, String baseUri, String serviceName, String username, String password,
			int timeout, String proxyServer, String proxyPort, String proxyUser, String proxyPassword,
			String authType, String workstation, String domain, WsdlJavaLexicalGuard.PatternFacetPolicy patternFacetPolicy,
			Set<String> visitedUris, List<File> tempFiles, Map<String, Document> sanitizedImportDocuments) throws Exception {
		// The element list is gathered before any recursion or rewriting, so attributes set below
		// do not change which elements are visited.
		List<Element> importLikeElements = new ArrayList<Element>();
		addElementsByLocalName(doc, "import", importLikeElements);
		addElementsByLocalName(doc, "include", importLikeElements);
		addElementsByLocalName(doc, "redefine", importLikeElements);
		for (Element importElement : importLikeElements) {
			// A schemaLocation attribute takes precedence; an element with neither attribute reads
			// as an empty string, since DOM getAttribute returns "" for a missing attribute, and
			// is skipped. Unlike normalizeWsdlImportReferences, the element's namespace is not
			// checked.
			boolean isSchemaLocation = importElement.hasAttribute("schemaLocation");
			String rawLocation = isSchemaLocation ? importElement.getAttribute("schemaLocation") : importElement.getAttribute("location");
			if (rawLocation == null || rawLocation.trim().length() == 0)
				continue;

			String resolvedUri;
			try {
				// Relative locations resolve against the document they were found in; a base or
				// location that is not a valid URL skips the element, leaving its reference as
				// written.
				resolvedUri = new URL(new URL(baseUri), rawLocation).toString();
			} catch (MalformedURLException mfe) {
				continue;
			}
			// Only http(s) sub-documents are fetched and checked. Any other scheme would be read by
			// the generator itself, past the allow-list and the guard, so the registration fails.
			if (!(resolvedUri.regionMatches(true, 0, "http://", 0, 7) || resolvedUri.regionMatches(true, 0, "https://", 0, 8))) {
				throw new CantFindWSDLException(baseUri, "WSDL import " + resolvedUri
						+ " is not an http(s) URL; only http(s) imports are fetched and checked.");
			}

			// The size check comes before the duplicate check, so once 50 URIs have been visited
			// across all levels, any further reference ends the registration, even one to a
			// document already fetched.
			if (visitedUris.size() >= MAX_WSDL_IMPORTS) {
				// Hitting the cap means some imports were NOT fetched or sanitized. Abort the whole
				// registration rather than publishing the partially-unsanitized WSDL tree.
				CFLogs.SECURITY_LOG.warn("WSDL import limit (" + MAX_WSDL_IMPORTS
						+ ") reached while resolving imports for service '" + serviceName + "' from "
						+ baseUri + "; aborting to avoid generating from unsanitized sub-documents.");
				throw new CantFindWSDLException(baseUri, "WSDL import limit (" + MAX_WSDL_IMPORTS
						+ ") reached while resolving imports for " + baseUri
						+ "; aborting to avoid generating from unsanitized sub-documents.");
			}
			// Each URI is fetched at most once per registration; a repeat reference is not fetched
			// again.
			if (!visitedUris.add(resolvedUri))
				continue;

			// The import location comes from the WSDL, so check it against the outbound
			// allow-list before fetching it.
			checkOutboundWsdlUrl(resolvedUri);
			// A caller timeout of 0 gives imports a 30-second limit; the recursion passes the
			// original value, so every level applies the same floor.
			int importFetchTimeout = timeout > 0 ? timeout : IMPORT_FETCH_TIMEOUT_FLOOR_SECONDS;
			Document importedDoc = retrieveWSDL(resolvedUri, username, password, importFetchTimeout,
					proxyServer, proxyPort, proxyUser, proxyPassword, authType, workstation, domain);
			// Each sub-document goes through the same sequence as the root: neutralize, log,
			// normalize, then guard with the policy the caller passed.
			int neutralizedCount = JavaCommentSanitizer.neutralizeJavaSourceInjection(importedDoc);
			logWsdlNeutralization(neutralizedCount, serviceName, resolvedUri);
			normalizeWsdlImportReferences(importedDoc, resolvedUri);
			rejectJavaLexicalBreakout(importedDoc, serviceName, resolvedUri, patternFacetPolicy);

			// Recurse: the sub-document's own imports must be resolved too. Deeper levels share
			// the same visitedUris guard, so cyclic imports cannot loop forever.
			resolveAndSanitizeWsdlImports(importedDoc, resolvedUri, serviceName, username, password, timeout,
					proxyServer, proxyPort, proxyUser, proxyPassword, authType, workstation, domain,
					patternFacetPolicy, visitedUris, tempFiles, sanitizedImportDocuments);

			// Record the sanitized sub-document keyed by its resolved URI.
			sanitizedImportDocuments.put(resolvedUri, importedDoc);

			// Persist the sanitized copy and point the import reference at it.
			File sanitizedImportFile = File.createTempFile("cf-wsdl-import-sanitized-", ".xml");
			tempFiles.add(sanitizedImportFile);
			restrictToOwner(sanitizedImportFile);
			// The recursion above has already rewritten nested references in importedDoc, so the
			// written copy points at the nested temp files rather than the original URLs.
			FileOutputStream fos = new FileOutputStream(sanitizedImportFile);
			try {
				Source importSource = new DOMSource(importedDoc);
				Result importTarget = new StreamResult(fos);
				ParserUtils.createSecureTransformerFactory().newTransformer().transform(importSource, importTarget);
			} finally {
				fos.close();
			}
			// The attribute that was read is rewritten with the temp file's file URI, so the
			// generator reads the checked copy.
			if (isSchemaLocation) {
				importElement.setAttribute("schemaLocation", sanitizedImportFile.toURI().toString());
			} else {
				importElement.setAttribute("location", sanitizedImportFile.toURI().toString());
			}
		}
	}

	/**
	 * Restricts a temp file to read/write by its owner only. Best-effort: a failure is only logged.
	 */
	private static void restrictToOwner(File file) {
		// Read and write are first removed for everyone, then granted to the owner; && stops at
		// the first failing call, so the later changes are skipped. Execute rights are not
		// changed.
		boolean restricted = file.setReadable(false, false) && file.setReadable(true, true)
				&& file.setWritable(false, false) && file.setWritable(true, true);
		if (!restricted) {
			CFLogs.WEBSERVICE_LOG.warn("Unable to restrict permissions on temp file " + file.getAbsolutePath());
		}
	}

	private static void addElementsByLocalName(Document doc, String localName, List<Element> out) {
		// The "*" namespace matches the local name in every namespace; matches come in document
		// order and are copied out of the live NodeList.
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			out.add((Element) nodes.item(i));
		}
	}

	private boolean isNTLMAuth(String authType) {
		// Case-insensitive; null or any other type means retrieveWSDL takes its Basic-header path.
		return authType != null && authType.equalsIgnoreCase("NTLM");
	}

	private void deleteStubOutputDirectory(final String outputdir) {
		// Without a security manager the deletion runs directly; with one, the privileged block is
		// limited to stubDirSandboxPerms, so it can delete only below stubdir.
		if (System.getSecurityManager() == null) {
			_deleteStubOutputDirectory(outputdir);
		} else {
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				public Void run() {
					_deleteStubOutputDirectory(outputdir);
					return null;
				}
			}, null, stubDirSandboxPerms);
		}
	}

	private void _deleteStubOutputDirectory(String outputdir) {
		File outDir = new File(outputdir);
		if (outDir.exists()) {
			try {
				// A failed deletion is logged and generation continues over whatever files remain.
				FileUtils.deleteDirectory(outputdir, true);
			} catch (Exception e) {
				CFLogs.WEBSERVICE_LOG.warn(RB.getString(this, "XmlRpcServiceImpl.cannotDeleteStubDir", new Object[]{outputdir}), e);
			}
		}
	}

	// Only http(s) WSDL URLs are checked against the outbound allow-list.
	private void checkOutboundWsdlUrl(String wsdl) {
		if (wsdl == null) return;
		String trimmed = wsdl.trim();
		if (!trimmed.regionMatches(true, 0, "http://", 0, 7) && !trimmed.regionMatches(true, 0, "https://", 0, 8))
			return;
		try {
			OutboundUrlAllowList.check(trimmed);
		} catch (OutboundUrlNotAllowedException e) {
			// The untrimmed value is reported back; the allow-list exception's own details are not
			// passed on.
			throw new CantFindWSDLException(wsdl, RB.getString(this, "XmlRpcServiceImpl.outboundUrlBlocked"));
		}
	}

	/**
	 * Inner (non-static) class, so each instance keeps a reference to the service that threw it;
	 * wsdl and err are public fields holding the URL and the failure text.
	 */
	public class CantFindWSDLException extends ApplicationException
	{
		public String wsdl;
		public String err;

		CantFindWSDLException(String wsdl, String err)
		{
			this.wsdl = wsdl;
			this.err = err;
		}
	}

	/**
	 * Holds whichever name was not found: a port name from getServiceInfoGenerator or a binding
	 * name from getPortBinding.
	 */
	public class InvalidPortException extends ApplicationException
	{
		public String portName;

		InvalidPortException(String port)
		{
			portName = port;
		}
	}

	/**
	 * Thrown when the WSDL's binding map has no non-null binding to fall back on.
	 */
	public class NoPortException extends ApplicationException {
		NoPortException() {}
	}

	public Map getResourceBundle() {
		// Built once into the inherited rb field; only mappings, usernames and passwords are
		// described, each with an empty key list, String type and StringFormatter format.
		if (rb == null) {
			rb = new HashMap();
			rb.put("mappings.keys", "");
			rb.put("mappings.types", "java.lang.String");
			rb.put("mappings.formats", "coldfusion.server.StringFormatter");
			rb.put("usernames.keys", "");
			rb.put("usernames.types", "java.lang.String");
			rb.put("usernames.formats", "coldfusion.server.StringFormatter");
			rb.put("passwords.keys", "");
			rb.put("passwords.types", "java.lang.String");
			rb.put("passwords.formats", "coldfusion.server.StringFormatter");
		}
		return rb;
	}

	// java web service engine version
	public String getWSEngineVersion() {
		// Defaults to "2" when no version has been loaded or set; the default reaches the file
		// only on the next store.
		initializeEngineVersionIfNull();
		return (String) wsVersion.get(VERSION_KEY);
	}

	public void setWSEngineVersion(String version) {
		// Read first so the old value can be passed to store; this call also creates the default
		// map when none exists.
		String oldVersion = getWSEngineVersion();
		if (null == wsVersion) {
			wsVersion = new ConfigMap();
		}
		wsVersion.put(VERSION_KEY, version);
		try {
			store(VERSION_KEY, version, oldVersion);
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	private void initializeEngineVersionIfNull() {
		if (null == wsVersion) {
			wsVersion = new ConfigMap();
			wsVersion.put(VERSION_KEY, "2");
		}
	}

	/**
	 * Only a non-empty String from PasswordUtils is taken. The first seed is just kept, since
	 * there is no earlier seed to convert from; each later seed triggers re-encryption from the
	 * previous one. null then "s1" stores "s1" only, while "s1" then "s2" re-encrypts every stored
	 * password.
	 */
	public void update(Observable o, Object arg) {
		String oldSeed = seed;
		if (o instanceof PasswordUtils) {
			if (arg != null && (arg instanceof String)) {
				String seed = (String)arg;
				if (seed != null && seed.length() > 0) {
					this.seed = seed;
					if (oldSeed == null)
						return;
					reEncryptPassword(oldSeed);
				}
			}
		}
	}

	private void reEncryptPassword(String oldSeed) {
		// Seeds equal apart from case count as unchanged.
		if (oldSeed.equalsIgnoreCase(seed))
			return;
		SecurityService security = (SecurityService) ServiceFactory.getSecurityService();
		// Admin authentication is requested before any stored password is touched.
		security.authenticateAdmin();
		if (passwords != null) {
			// The passwords map is locked while every entry is converted; empty entries are
			// skipped, as registration stores "" when there is no password.
			synchronized (passwords) {
				String oldPassword = "";
				String newPassword = "";
				Iterator<String> keys = passwords.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					oldPassword = (String)passwords.get(key);
					if (oldPassword != null && oldPassword.length() > 0) {
						try {
							newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed);
						} catch (Exception e) {
							// A password that fails to convert is logged and left as it was,
							// encrypted under the previous seed.
							CFLogs.SERVER_LOG.error(e);
							continue;
						}
						passwords.put(key, newPassword);
					}
				}
				// Saved while still holding the lock on the passwords map.
				storeAction();
			}
		}
	}

	/**
	 * Saves all maps privileged; any failure, checked or not, is rethrown unchecked as
	 * ServiceRuntimeException.
	 */
	private void storeAction() {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					XmlRpcServiceImpl.this.store();
					return null;
				}
			});
		} catch (PrivilegedActionException pex) {
			throw new ServiceRuntimeException(pex.getException());
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * An encrypted config password is decrypted with the current seed first, which changes the
	 * caller's map in place.
	 */
	public synchronized void registerWebService(String name, String wsdl, Map<String, String> config, boolean isEncrypted) {
		if (isEncrypted) {
			config.put("password", decryptPassword(config.get("password")));
		}
		registerWebService(name, wsdl, config);
	}

	//used for registering while unarchiving or importing
	public synchronized void registerWebServiceForMigration(Map webService, String oldSeed, final String oldAlgoValue, final int majorVersion, final int minorVersion) {
		// The caller's map serves as the registration config, so it must hold "name" and "url";
		// keys such as "password" and "registerservice" are taken from it too.
		SecurityService security = (SecurityService) ServiceFactory.getSecurityService();
		security.authenticateAdmin();
		// Decryption with the old seed and algorithm happens only for archives from major version
		// 9 on whose seed differs from the current one; otherwise the password is passed as it is.
		if (majorVersion >= 9 && oldSeed != null && !oldSeed.equalsIgnoreCase(seed)) {
			webService.put("password", PasswordUtils.decryptPassword(webService.get("password").toString(), oldSeed, oldAlgoValue));
		}
		registerWebService(webService.get("name").toString(), webService.get("url").toString(), webService);
	}

	//used while unarchiving
	public void reEncryptPasswordForArchive(Map passwords, String oldSeed, final String oldAlgoValue, final int majorVersion, final int minorVersion)
	{
		// Converts the caller's map in place, not this service's stored passwords, after
		// requesting admin authentication.
		SecurityService security = (SecurityService) ServiceFactory.getSecurityService();
		security.authenticateAdmin();
		if (passwords != null) {
			synchronized (passwords) {
				String oldPassword = "";
				String newPassword = "";
				Iterator<String> keys = passwords.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					oldPassword = (String)passwords.get(key);
					if (oldPassword != null && oldPassword.length() > 0) {
						// For versions PasswordUtils.isAESS rejects, the stored value goes to
						// encryptPassword with the current seed; otherwise it is re-encrypted from
						// the old seed and algorithm, and a failure leaves the entry unchanged.
						if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {
							newPassword = encryptPassword(oldPassword);
						}
						else {
							try {
								newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
							} catch (Exception e) {
								CFLogs.SERVER_LOG.error(e);
								continue;
							}
						}
						passwords.put(key, newPassword);
					}
				}
				// storeAction saves this service's own maps, which do not include the map
				// converted above.
				storeAction();
			}
		}
	}

	/**
	 * Both helpers use the seed from update(); called before any seed arrives, they pass null.
	 */
	private String encryptPassword(String p) {
		return PasswordUtils.encryptPassword(p, seed);
	}

	private String decryptPassword(String password) {
		return PasswordUtils.decryptPassword(password, seed);
	}

	/**
	 * Compares the credentials stored under the WSDL string with those given: true only when a
	 * given value and its stored value are both non-null and differ. Stored user "a" with given
	 * "b" returns true, while a null given username never causes a refresh by itself.
	 */
	public boolean isRefreshWS(String wsdl, String username, String password) {
		boolean refreshWS = false;
		if (wsdl != null) {
			String xmlrpcUser = (String) usernames.get(wsdl);
			String xmlrpcPwd = decryptPassword((String) passwords.get(wsdl));
			//Check for change in user names and password
			if ((username != null && xmlrpcUser != null && !xmlrpcUser.equals(username)) || (password != null && xmlrpcPwd != null && !xmlrpcPwd.equals(password))) {
				refreshWS = true;
			}
		}
		return refreshWS;
	}

	/**
	 * Thrown when the web service engine version requested for consumption is not supported.
	 */
	public static class InvalidWebServiceVersionForConsumptionException extends ApplicationException {
		private String version;
		private String url;

		InvalidWebServiceVersionForConsumptionException(String version, String url) {
			this.version = version;
			this.url = url;
		}

		public String getVersion() {
			return version;
		}

		public String getURL() {
			return url;
		}
	}

	public void initDocumentQueryBean(Object typeDesc) {

		typeDesc = new org.apache.axis.description.TypeDesc(coldfusion.xml.rpc.DocumentQueryBean.class, true);
		((org.apache.axis.description.TypeDesc)typeDesc).setXmlType(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "DocumentQueryBean"));
		org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("columnList");
		elemField.setXmlName(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "columnList"));
		elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
		elemField.setNillable(true);
		elemField.setItemQName(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "item"));
		((org.apache.axis.description.TypeDesc)typeDesc).addFieldDesc(elemField);
		elemField = new org.apache.axis.description.ElementDesc();
		elemField.setFieldName("data");
		elemField.setXmlName(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "data"));
		elemField.setXmlType(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "ArrayOf_xsd_anyType"));
		elemField.setNillable(true);
		elemField.setItemQName(new javax.xml.namespace.QName("http://rpc.xml.coldfusion", "item"));
		((org.apache.axis.description.TypeDesc)typeDesc).addFieldDesc(elemField);

	}
	/**
	 * The Object must be an Axis 1 Stub; any other type throws ClassCastException.
	 */
	public void setUserNameAndPassword(Object service, String username, String password)
	{
		((Stub)service).setUsername(username);
		((Stub)service).setPassword(password);

	}

	/**
	 * Proxy host and port are always set, even to null; user and password only when a user name is
	 * given.
	 */
	public void setProxyAuthentication(Object service,String proxyServer,String proxyPort,String proxyUser, String proxyPassword)
	{
		((Stub)service)._setProperty("coldfusion.proxyHost", proxyServer);
		((Stub)service)._setProperty("coldfusion.proxyPort", proxyPort);
		if (proxyUser != null && proxyUser.length() > 0)
		{
			((Stub)service)._setProperty("coldfusion.proxyUser", proxyUser);
			((Stub)service)._setProperty("coldfusion.proxyPassword", proxyPassword);
		}
	}

	/**
	 * Removes all four properties that setProxyAuthentication may set.
	 */
	public void clearProxyAuthentication(Object service)
	{
		((Stub)service).removeProperty("coldfusion.proxyHost");
		((Stub)service).removeProperty("coldfusion.proxyPort");
		((Stub)service).removeProperty("coldfusion.proxyUser");
		((Stub)service).removeProperty("coldfusion.proxyPassword");
	}

	/**
	 * Narrowed to int because the Axis 1 stub takes an int timeout.
	 */
	public void setTimeOut(Object service, long timeout)
	{
		((Stub)service).setTimeout((int)timeout);
	}

	// Reflection method that needs access to org.apache.axis.message.SOAPHeaderElement;
	public void addSOAPRequestHeader(Object stubo, String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) throws Exception
		{

		// XML values are sent as given: the first node, or a document's root element, must be an
		// element or XmlNotAnElementException is thrown.
		Stub webservice = (Stub)stubo;

		if (headerValue instanceof XmlNodeList)
		{
			Node n = ((XmlNodeList) headerValue).getFirstNode();

			if (n instanceof Document)
			{
				n = ((Document) n).getDocumentElement();
			}
			if (!(n instanceof Element))
			{
				throw new SOAPFunc.XmlNotAnElementException();
			}

			SOAPHeaderElement headerElement = new SOAPHeaderElement((Element) n);

			// The flag is set on the element-built header whether it is true or false.
			headerElement.setMustUnderstand(mustUnderstand);
			webservice.setHeader(headerElement);
		}
		else
		{
			// A header that is not mustUnderstand is set by namespace and name
			// rather than as a SOAPHeaderElement.
			// Do not try to optimize this with the else code.
			if (!mustUnderstand)
			{
				webservice.setHeader(headerNamespace, headerName, headerValue);
			}
			else
			{
				SOAPHeaderElement headerElement = new SOAPHeaderElement(headerNamespace, headerName, headerValue);
				headerElement.setMustUnderstand(mustUnderstand);
				webservice.setHeader(headerElement);
			}
			}

	}

	/**
	 * Reads a header from the last response of an Axis 1 stub. A missing header returns an empty
	 * string rather than an error. With asXML the header's string form is parsed again into an XML
	 * object; otherwise its object value is used, with a String conversion when that is null.
	 */
	public Object getSOAPResponseHeader(Object stubo, String headerNamespace, String headerName, boolean asXML)
	{
		Stub webservice = (Stub)stubo;
		
		SOAPHeaderElement soapHeaderElement = webservice.getResponseHeader(headerNamespace, headerName);

		if (soapHeaderElement == null)
		{
			return "";
		}

		Object value;

		if (asXML)
		{
			String headerXMLString = soapHeaderElement.toString();

			value = XmlProcessor.parse(headerXMLString, true);
		}
		else
		{
			value = soapHeaderElement.getObjectValue();

			// When getObjectValue gives null, the header is converted to String; a failure becomes
			// UnableToGetHeaderException naming the header.
			if (value == null)
			{
				try
				{
					value = (String) soapHeaderElement.getObjectValue(String.class);
				}
				catch (Exception e)
				{
					throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.getLocalizedMessage());
				}
			}
		}

		return value;
	}

	// Reflection method that needs access to org.apache.axis.message.SOAPHeaderElement;
	public XmlNodeList _getSOAPRequestUsingProxy(Object stubo)
	{
		// Returns the request message of the stub's last call as a DOM; a stub that has made no
		// call has no Call and throws UnableToGetXMLException, and a missing envelope surfaces as
		// NoEnvelopeException.
		try
		{
			 Stub stub = (Stub)stubo;
			 Call lastCall = stub._getCall();
			 if (lastCall == null)
				 throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
			
			 MessageContext ctx = lastCall.getMessageContext();
			 SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();
			 Document doc = env.getAsDocument();
			 return new XmlNodeList(doc, true);
		}
		catch (org.apache.axis.AxisFault axisFault)
		{
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e)
		{
			throw new SOAPFunc.UnableToGetXMLException(e.toString());
		}
	}

	public XmlNodeList _getSOAPResponse(Object stubo) throws ExpressionException
	{
		try
		{
			Stub stub = (Stub)stubo;
			// Same as the request variant, but for the response message of the last call.
			Call lastCall = stub._getCall();
			if (lastCall == null)
				throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
			SOAPEnvelope env = lastCall.getResponseMessage().getSOAPEnvelope();
			Document doc = env.getAsDocument();
			return new XmlNodeList(doc, true);
		}
		catch (org.apache.axis.AxisFault axisFault)
		{
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e)
		{
			throw new SOAPFunc.UnableToGetXMLException(e.toString());
		}
	}

	/**
	 * Server side: reads a header from the request being processed; with no current
	 * MessageContext, NotInSOAPModeException is thrown, and a missing header returns "" as on the
	 * client side.
	 */
	public Object getSOAPRequestHeader(String headerNamespace, String headerName, boolean asXML)
	{
		MessageContext ctx = MessageContext.getCurrentContext();
		if (ctx == null)
			throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");

		SOAPHeaderElement soapHeaderElement;

		try
		{
			SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();
			soapHeaderElement = env.getHeaderByName(headerNamespace, headerName);
		}
		catch (org.apache.axis.AxisFault axisFault)
		{
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}

		if (soapHeaderElement == null)
		{
			return "";
		}

		Object value;

		if (asXML)
		{
			String headerXMLString = soapHeaderElement.toString();

			value = XmlProcessor.parse(headerXMLString, true);
		}
		else
		{
			value = soapHeaderElement.getObjectValue();

			if (value == null)
			{
				try
				{
					value = (String) soapHeaderElement.getObjectValue(String.class);
				}
				catch (Exception e)
				{
					throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.toString());
				}
			}
		}

		return value;
	}


	public boolean addSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
	{
		MessageContext ctx = MessageContext.getCurrentContext();
		if (ctx == null)
			throw new SOAPFunc.NotInSOAPModeException("addSOAPResponseHeader");

		SOAPEnvelope env;

		try
		{
			// The envelope is fetched before any header is built, so a missing envelope is
			// reported as NoEnvelopeException rather than a generic error.
			env = ctx.getResponseMessage().getSOAPEnvelope();
		}
		catch (org.apache.axis.AxisFault axisFault)
		{
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}

		try
		{

			// An XML value must be, or hold as its document root, an element; any other value
			// becomes a header built from namespace, name and value. Every failure in either
			// branch becomes UnknownErrorException.
			if (headerValue instanceof XmlNodeList)
			{
				Node n = ((XmlNodeList) headerValue).getFirstNode();
				if (n instanceof Document)
				{
					n = ((Document) n).getDocumentElement();
				}
				if (!(n instanceof Element))
					throw new SOAPFunc.XmlNotAnElementException();

				SOAPHeaderElement headerElement = new SOAPHeaderElement((Element) n);

				headerElement.setMustUnderstand(mustUnderstand);
				env.addHeader(headerElement);

			}
			else
			{

			SOAPHeaderElement headerElement = new SOAPHeaderElement(headerNamespace, headerName, headerValue);

			headerElement.setMustUnderstand(mustUnderstand);

			env.addHeader(headerElement);
			}
		}
		catch (Exception e)
		{
			throw new SOAPFunc.UnknownErrorException(e.toString());
		}

		// True is returned whenever no exception was thrown.
		return true;
	}


	/*Using Axis web service engine*/

	public boolean _isSOAPRequest()
	{
		// True only while the current Axis 1 context is serving a request; a client-side context
		// or none gives false.
		MessageContext ctx = MessageContext.getCurrentContext();
		if (ctx == null || ctx.isClient())
			return false;
		return true;
	}

	/**
	 * Returns the request currently being served as a DOM wrapped in an XmlNodeList.
	 */
	public XmlNodeList _getSOAPRequest()
	{
		try {
			MessageContext ctx = MessageContext.getCurrentContext();

			if (ctx == null)
				throw new SOAPFunc.NotInSOAPModeException("getSOAPRequest");

			SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();
			Document doc = env.getAsDocument();
			return new XmlNodeList(doc, true);
		}
		catch (org.apache.axis.AxisFault axisFault) {
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e)	{
			throw new SOAPFunc.UnableToGetXMLException(e.toString());
		}

	}

	/**
	 * Runs only when the web-service log is on; any Throwable, including a non-Stub argument, is
	 * ignored so logging never breaks the call.
	 */
	public void logInfoMessage(Object stubo) {
		if (CFLogs.WEBSERVICE_LOG.isLoggingEnabled()) {
			try	{
				Stub stub = (Stub)stubo;
				Object endPointAddress = stub._getProperty("javax.xml.rpc.service.endpoint.address");
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis1ServiceProxy.usingAxis1", endPointAddress));
			}
			catch(Throwable t)
			{ 	// ignore
			}
		}
	}

	//methods to reflectively access coldfusion.xml.rpc.ServiceProxy methods from proxy classes

	public boolean isInstanceOfXmlRpcService(Object obj) {
		// True only for instances of this class or its subclasses.
		return obj instanceof XmlRpcServiceImpl;
	}
	
	
	
	/*Using Axis2 web service engine*/
	
	//methods to reflectively access org.apache.axis2.client.Stub and other Axis2 classes from proxy classes
	
	public void setUserNameAndPassword2(Object service, String username, String password) {
		// Axis2 takes credentials as an Authenticator in the client options; chunked transfer is
		// switched off in the same options.
		HttpTransportPropertiesImpl.Authenticator auth = new HttpTransportPropertiesImpl.Authenticator();		
		auth.setUsername(username);
		auth.setPassword(password);
		Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
		// Disable chunking
		options.setProperty("__CHUNKED__", Boolean.valueOf(false));
		options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
	}
	
	/**
	 * The same millisecond value sets the overall timeout and the SO_TIMEOUT option, the latter
	 * narrowed to int; 30000 sets both to 30 seconds.
	 */
	public void setTimeOut2(Object service, long timeout) {
		Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
		options.setTimeOutInMilliSeconds(timeout);
		options.setProperty("SO_TIMEOUT", Integer.valueOf((int) timeout));
	}
	
	public void clearProxyAuthentication2(Object service) {
		Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
		// Setting PROXY to null drops any proxy settings made by setProxyAuthentication2.
		options.setProperty("PROXY", null);
	}
	
	public void setProxyAuthentication2(Object service,String proxyServer,String proxyPort,String proxyUser, String proxyPassword) {
		HttpTransportProperties.ProxyProperties properties = new HttpTransportProperties.ProxyProperties();
		properties.setProxyName(proxyServer);
		// The port must be numeric; null or other text makes parseInt throw NumberFormatException
		// before the options are changed.
		properties.setProxyPort(Integer.parseInt(proxyPort));
		if (proxyUser != null && proxyUser.length() > 0) {
			properties.setUserName(proxyUser);
			properties.setPassWord(proxyPassword);
		}
		Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
		options.setProperty("PROXY", properties);
	}
	
	public void addSOAPRequestHeader2(Object stubo, String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) throws Exception
	{
		// Adds a header to the Axis2 client for later calls. XML values are converted to an OM
		// element; a plain value is cast to String, so any other type throws ClassCastException.
		org.apache.axis2.client.Stub webservice = (org.apache.axis2.client.Stub)stubo;
		if (headerValue instanceof XmlNodeList)	{
			Node n = ((XmlNodeList) headerValue).getFirstNode();
			if (n instanceof Document)
				n = ((Document) n).getDocumentElement();
			if (!(n instanceof Element))
				throw new SOAPFunc.XmlNotAnElementException();
			OMElement om = XMLUtils.toOM((Element)n);
			webservice._getServiceClient().addHeader(om);	
		}
		// A header that is not mustUnderstand is added as a plain string header.
		else if (!mustUnderstand)
			webservice._getServiceClient().addStringHeader(new QName(headerNamespace, headerName), (String)headerValue);
		else {
			//mustUnderstand=true, hence we add into soap envelope header
			webservice._getServiceClient().addStringHeader(new QName(headerNamespace, headerName), (String)headerValue);			
			
			// For mustUnderstand the value is added both as the string header above and as a
			// separate header block carrying the flag; the block uses the SOAP 1.2 factory only
			// when the options name the SOAP 1.2 envelope namespace, otherwise SOAP 1.1.
			String soapVersionURI = webservice._getServiceClient().getOptions().getSoapVersionURI();
			
			SOAPFactory soapFactory = null;
			if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersionURI))
				soapFactory = OMAbstractFactory.getSOAP12Factory();
			else
				soapFactory = OMAbstractFactory.getSOAP11Factory();
			
			OMNamespace omNamespace = soapFactory.createOMNamespace(headerNamespace, null);
			SOAPHeaderBlock soapHeaderBlock = soapFactory.createSOAPHeaderBlock(headerName, omNamespace);
			soapHeaderBlock.setMustUnderstand(true);
            
		 	// The block's text is String.valueOf the value.
		 	soapHeaderBlock.setText(String.valueOf(headerValue));
		 	webservice._getServiceClient().addHeader(soapHeaderBlock);			
		}
	}
	
	/**
	 * Returns the outgoing ("Out") message of the client's last operation as a DOM; a client with
	 * no operation yet throws UnableToGetXMLException.
	 */
	public XmlNodeList _getSOAPRequestUsingProxy2(Object stubo)
	{
		try
		{
			 org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub)stubo;
			 OperationContext lastOperationContext = stub._getServiceClient().getLastOperationContext();
			 if (null == lastOperationContext)
				 throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
			 org.apache.axis2.context.MessageContext messageContext = lastOperationContext.getMessageContext("Out");

			 org.apache.axiom.soap.SOAPEnvelope envelope = messageContext.getEnvelope();			 
			 Document dom = convertToDOM(envelope);
			 return new XmlNodeList(dom, true);
		}
		catch (AxisFault axisFault)
		{
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e)
		{
			throw new SOAPFunc.UnableToGetXMLException(e.toString());
		}
	}
	
	/**
	 * Serializes the OM element to text and parses it again with the ParserUtils factory.
	 * serializeAndConsume consumes the element's underlying stream, so the element should not be
	 * read again afterwards.
	 */
	private static Document convertToDOM(OMElement element) throws SAXException, IOException, ParserConfigurationException {
		StringWriter stringWriter = new StringWriter();
		try {
		    element.serializeAndConsume(stringWriter);
		}
		catch (XMLStreamException e) {
		    // A failed serialization is reported, not parsed from its partial output.
		    throw new IOException(e);
		}
		
		String response = stringWriter.toString(); 
		DocumentBuilderFactory factory = ParserUtils.createSecureDocumentBuilderFactory();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
	}
	
	/**
	 * Scans the header blocks of the incoming ("In") message of the last operation for a namespace
	 * and local-name match; the last matching block wins because the loop does not stop. Unlike
	 * the Axis 1 variant, a missing header throws UnableToGetHeaderException instead of returning
	 * "", and any failure on the way, such as no previous operation, becomes the same exception.
	 */
	public Object getSOAPResponseHeader2(Object stubo, String headerNamespace, String headerName, boolean asXML)
	{
		Object value = null;
		try {			
			org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub)stubo;
			org.apache.axis2.context.MessageContext messageContext = stub._getServiceClient().getLastOperationContext().getMessageContext("In");						
			org.apache.axiom.soap.SOAPEnvelope envelope = messageContext.getEnvelope();
			SOAPHeader header = envelope.getHeader();
			if (null != header) {
				Iterator<SOAPHeaderBlock> allHeaderBlocks = header.examineAllHeaderBlocks();
				while (allHeaderBlocks.hasNext()) {
					SOAPHeaderBlock headerBlock = allHeaderBlocks.next();
				    if (headerNamespace.equals(headerBlock.getNamespace().getNamespaceURI()) && (headerName.equals(headerBlock.getLocalName())) )
				    {
				    	if (asXML) {
				    		Element dom = XMLUtils.toDOM(headerBlock);
				    		value = new XmlNodeList(dom, true);		    		
				    	}
				    	else
				    		value = headerBlock.getText();
				    }
				}
			}
		}
		catch (Exception e) {
			throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.getLocalizedMessage());
		}
		
		if (null == value)
			throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, RB.getString(this, "Axis2ServiceProxy.couldNotFindHeader"));
		
		return value;
	}

	/**
	 * Server-side counterpart: reads the incoming message of the operation being served; no
	 * current Axis2 message context means NotInSOAPModeException, and a header not found throws.
	 */
	public Object getSOAPRequestHeader2(String headerNamespace, String headerName, boolean asXML)
	{
		Object value = null;
		org.apache.axis2.context.MessageContext currentMessageContext = org.apache.axis2.context.MessageContext.getCurrentMessageContext();
		if (currentMessageContext == null)
			throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");
		try {			
			org.apache.axis2.context.MessageContext  messageContext = currentMessageContext.getOperationContext().getMessageContext("In");			
			org.apache.axiom.soap.SOAPEnvelope envelope = messageContext.getEnvelope();			
			SOAPHeader header = envelope.getHeader();
			if (null != header) {
				Iterator<SOAPHeaderBlock> allHeaderBlocks = header.examineAllHeaderBlocks();
				while (allHeaderBlocks.hasNext()) {
					SOAPHeaderBlock headerBlock = allHeaderBlocks.next();
				    if (headerNamespace.equals(headerBlock.getNamespace().getNamespaceURI()) && (headerName.equals(headerBlock.getLocalName())) )
				    {
				    	if (asXML) {
				    		Element dom = XMLUtils.toDOM(headerBlock);
				    		value = new XmlNodeList(dom, true);		    		
				    	}
				    	else
				    		value = headerBlock.getText();
				    }
				}
			}
		}
		catch (AxisFault axisFault) {
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e) {
			throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.toString());
		}
		
		if (null == value)
			throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, RB.getString(Axis2ServiceProxy.class, "Axis2ServiceProxy.couldNotFindHeader"));

		return value;
	}

	/**
	 * Unlike the Axis 1 variant, the envelope is not changed here; the header is only handed to
	 * ResponseHeaders, and true is returned whenever a message context exists.
	 */
	public boolean addSOAPResponseHeader2(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
	{
		org.apache.axis2.context.MessageContext currentMessageContext = org.apache.axis2.context.MessageContext.getCurrentMessageContext();
		if (currentMessageContext == null)
			throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");
		
		ResponseHeaders.getInstance().addResponseHeader(headerNamespace, headerName, headerValue, mustUnderstand);
		return true;
	}

	/**
	 * True only while a server-side Axis2 message is being processed.
	 */
	public boolean _isSOAPRequest2()
	{
		org.apache.axis2.context.MessageContext messageContext = org.apache.axis2.context.MessageContext.getCurrentMessageContext();
		if (null == messageContext || !messageContext.isServerSide())
			return false;
		return true;
	}

	/**
	 * Returns the incoming message of the operation being served as a DOM.
	 */
	public XmlNodeList _getSOAPRequest2()
	{
		try {
			org.apache.axis2.context.MessageContext currentMessageContext = org.apache.axis2.context.MessageContext.getCurrentMessageContext();
			if (currentMessageContext == null)
				throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");
			org.apache.axis2.context.MessageContext  messageContext = currentMessageContext.getOperationContext().getMessageContext("In");
			org.apache.axiom.soap.SOAPEnvelope envelope = messageContext.getEnvelope();
			Document dom = convertToDOM(envelope);
			return new XmlNodeList(dom, true);
		}
		catch (AxisFault axisFault) {
			throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
		}
		catch (Exception e)	{
			throw new SOAPFunc.UnableToGetXMLException(e.toString());
		}
		
	}
	
	/**
	 * Turns an XmlNodeList argument into what an Axis2 stub parameter expects, chosen by comparing
	 * class names. Object and XmlNodeList targets get a DocumentDelegate from the stub's class
	 * loader holding the XML as its extra element; an OMElement target gets the converted element;
	 * any other target must have a no-arg constructor and setExtraElement(OMElement). Any failure
	 * returns obj unchanged.
	 */
	public Object convertXml2(Object obj, Class target_type, Class stubClazz) {
		
		Object docObject;
		Method setExtraElementMethod;
		OMFactory fac = OMAbstractFactory.getOMFactory();
		
		// Names are compared instead of classes, so a same-named class from another class loader
		// also matches.
		if(Object.class.getName().equals(target_type.getName()) || XmlNodeList.class.getName().equals(target_type.getName())) {
			
			
			try {
				
				// The delegate class lives with the generated stub, so it is loaded through the
				// stub's class loader; the inner document type is taken from getDocument's return
				// type rather than named.
				Class<?> docDelegate = stubClazz.getClassLoader().loadClass("coldfusion.xml.rpc.xsd.DocumentDelegate");
				Object docDelegateInstance = docDelegate.getDeclaredConstructor().newInstance();
				Method getDocumentMethod = docDelegate.getMethod("getDocument");
				Class<?> innerDocClass = getDocumentMethod.getReturnType();
				Method setDocumentMethod = docDelegate.getMethod("setDocument", innerDocClass);
				Object innerDocInstance = innerDocClass.getDeclaredConstructor().newInstance();
				setExtraElementMethod = innerDocClass.getMethod("setExtraElement", OMElement.class);
				OMElement element = CFBeanUtil.convertDOMtoOM(fac, ((XmlNodeList)obj).getFirstNode());

				setExtraElementMethod.invoke(innerDocInstance, element);
				setDocumentMethod.invoke(docDelegateInstance, innerDocInstance);
				return docDelegateInstance;

			}
			catch(Exception e) {
				return obj;
			}
			
		}
		
		else if (OMElement.class.getName().equals(target_type.getName())) {
			
			try {
				return CFBeanUtil.convertDOMtoOM(fac, ((XmlNodeList)obj).getFirstNode());
			}
			catch (Exception e) {
				return obj;
			}	
			
		}
		else {
			try {

				docObject = target_type.getDeclaredConstructor().newInstance();
				setExtraElementMethod = target_type.getMethod("setExtraElement", OMElement.class);
				OMElement element = CFBeanUtil.convertDOMtoOM(fac, ((XmlNodeList)obj).getFirstNode());

				setExtraElementMethod.invoke(docObject, element);
				return docObject;
			}
			catch (Exception e) {
				return obj;
			}
		}
	}
	
	/**
	 * Reverse of convertXml2: takes the OM element from a DocumentDelegate, an OMElement, or any
	 * object with getExtraElement, and returns it as an XmlNodeList. For the delegate the extra
	 * element itself is converted; for the other two only its first child element. Any failure
	 * returns retval unchanged.
	 */
	public Object createXmlNodeList2(Object retval) {
		
		if("coldfusion.xml.rpc.xsd.DocumentDelegate".equals(retval.getClass().getName())) {
			
			try {
				
				Method getDocMethod = retval.getClass().getMethod("getDocument");
				Object axis2Doc = getDocMethod.invoke(retval);
				Method getExtraEltMethod = axis2Doc.getClass().getMethod("getExtraElement");
				OMElement element = (OMElement)getExtraEltMethod.invoke(axis2Doc);
				Document dom = convertToDOM(element);
				return new XmlNodeList(dom, true);
				
				
			}
			catch (Exception e) {
				return retval;
			}
			
		}
		else if(retval instanceof OMElement) {
			
			try {
				OMElement element = (OMElement)retval;
				Document dom = convertToDOM(element.getFirstElement());
				return new XmlNodeList(dom, true);
			}
			catch (Exception e) {
				return retval;
			}
			
		}
		else {
			
			Class<? extends Object> clazz = retval.getClass();
			
			try {
				
				Method getExtraEltMethod = clazz.getMethod("getExtraElement");
				OMElement element = (OMElement)getExtraEltMethod.invoke(retval);
				Document dom = convertToDOM(element.getFirstElement());
				return new XmlNodeList(dom, true);
		
			}
			catch (Exception e) {
				return retval;
			}
			
		}
		
	}
	
	/**
	 * Builds an Axis2 query bean from a query; Object and QueryTable targets become QueryBean from
	 * the stub's class loader. The row type is the component type of getData's return type, and
	 * each row gets an Object array of converted cell values. For 2 rows and 3 columns, data holds
	 * 2 row objects each with a 3-element array. Any failure returns the query itself.
	 */
	public Object convertQuery2(Class target_type, QueryTable query, Class stubClazz) {
		
		try {
			
			if(target_type == Object.class || target_type == QueryTable.class) {
				target_type = stubClazz.getClassLoader().loadClass("coldfusion.xml.rpc.xsd.QueryBean");
			}
			
			Object returnVal = target_type.getDeclaredConstructor().newInstance();
			Method setColumnListMethod = target_type.getMethod("setColumnList", String[].class);
			Class arrayOfObjectClazz = getArrayOfObjectClass(target_type);
			
			int count = query.getRecordCount();
			// The array type comes from a one-element array of the row type, since setData must be
			// looked up by its exact parameter class.
			Class<? extends Object> arrayOfArrayOfObjectClass = java.lang.reflect.Array.newInstance(arrayOfObjectClazz, 1).getClass();
			Object data = java.lang.reflect.Array.newInstance(arrayOfObjectClazz, count);
			Method setDataMethod = target_type.getMethod("setData", arrayOfArrayOfObjectClass);
			
			String[] columnList = query.getColumnList();
			setColumnListMethod.invoke(returnVal, new Object[] { columnList });
			Method setArrayMethod = arrayOfObjectClazz.getMethod("setArray", Object[].class);
			
			for(int i = 0; i < count; i++) {
				
				Object row = arrayOfObjectClazz.getDeclaredConstructor().newInstance();
				Object[] rowData = new Object[columnList.length];
				
				// Query fields are 1-based, so row i and column j read field (i + 1, j + 1).
				for (int j = 0; j < columnList.length; j++)
					rowData[j] = convertCFPrimitives(query.getField(i + 1, j + 1));
				
				setArrayMethod.invoke(row, new Object[] { rowData });
				java.lang.reflect.Array.set(data, i, row);
				
			}
			
			setDataMethod.invoke(returnVal, data);
			
			return returnVal;
			
		}
		catch (Exception e) {
			return query;
		}
	}
	
	private Class getArrayOfObjectClass(Class target_type) throws SecurityException, NoSuchMethodException {
		
		Method method = target_type.getMethod("getData");
		return method.getReturnType().getComponentType();
		
	}
	
	/**
	 * With CF_WS_PRESERVE_DATA_TYPE, booleans become Boolean and numbers their unwrapped Java
	 * values; otherwise both become strings. Other values pass through.
	 */
	protected Object convertCFPrimitives(Object value) {
		if (value instanceof CFBoolean) {
			if (ServiceProxy.CF_WS_PRESERVE_DATA_TYPE) {
				return ((CFBoolean) value).value ? Boolean.TRUE : Boolean.FALSE;
			}
			return Cast._String((CFBoolean) value);
		}

		else if (value instanceof CFNumber) {
			if (ServiceProxy.CF_WS_PRESERVE_DATA_TYPE) {
				return ((CFNumber) value).unwrap();
			}
			return value.toString();
		}

		return value;
	}
	
	/**
	 * Same pattern as logInfoMessage; the endpoint comes from the client options' To address.
	 */
	public void logInfoMessage2(Object stubo) {
		if (CFLogs.WEBSERVICE_LOG.isLoggingEnabled()) {
			try	{
				org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub)stubo;
				String endPointAddress = stub._getServiceClient().getOptions().getTo().getAddress();
				CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis2ServiceProxy.usingAxis2", endPointAddress));
			}
			catch(Throwable t)
			{ 	// ignore
			}
		}
	}
	
	//methods to reflectively access various Axis stuff from proxy classes
	
	public void doAxisGet(Object axisServlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		((CFAxisServlet) axisServlet).doGet(request, response);
	}
	
	/**
	 * Callers pass back the Object from initCFAxis2Servlet; any other type throws
	 * ClassCastException.
	 */
	public void doAxis2Get(Object axis2Servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		((CFAxis2Servlet) axis2Servlet).doGet(request, response);
	}
	
	public void doAxisPost(Object axisServlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		((CFAxisServlet) axisServlet).doPost(request, response);
	}
	
	public void doAxis2Post(Object axis2Servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		((CFAxis2Servlet) axis2Servlet).doPost(request, response);
	}
	
	/**
	 * Creates and initializes the servlet and returns it as Object; callers hand it back to
	 * doAxisGet or doAxisPost, which cast it.
	 */
	public Object initCFAxisServlet(ServletConfig config) throws ServletException {
		CFAxisServlet cfAxisServlet = new CFAxisServlet();        
		cfAxisServlet.init(config);
		return cfAxisServlet;
	}
	
	/**
	 * Axis2 counterpart; the result goes to doAxis2Get or doAxis2Post.
	 */
	public Object initCFAxis2Servlet(ServletConfig config) throws ServletException {
		CFAxis2Servlet cfAxis2Servlet = new CFAxis2Servlet();
		cfAxis2Servlet.init(config);
		return cfAxis2Servlet;
	}
	
	public Object getParamReaderInstance(Class c) throws IOException {
		return new ParamReader(c);
	}
	
	/**
	 * paramReader must be the object returned by getParamReaderInstance.
	 */
	public String[] getParameterNames(Object paramReader, Method m) {
		return ((ParamReader)paramReader).getParameterNames(m);		
	}
	
	public String makeNamespace(String className) {
		return Namespaces.makeNamespace(className);
	}
	
	/**
	 * Registers bean serializer and deserializer factories for clazz under qn in the given type
	 * mapping.
	 */
	public void register(TypeMapping tm, Class clazz, QName qn) {
		tm.register(
		        clazz,
		        qn,
		        BaseSerializerFactory.createFactory(org.apache.axis.encoding.ser.BeanSerializerFactory.class, clazz, qn),
		        BaseDeserializerFactory.createFactory(org.apache.axis.encoding.ser.BeanDeserializerFactory.class, clazz, qn));
	}
	
	public boolean isInstanceOfAxisFault(Object obj) {
		return obj instanceof AxisFault;
	}
	
	/**
	 * Casts without checking, so callers test isInstanceOfAxisFault first; any other Throwable
	 * throws ClassCastException.
	 */
	public String dumpToString(Throwable t) {
		return ((AxisFault)t).dumpToString();
	}
	
	/**
	 * "style" equal to "document", in any case, sets an empty encoding style for literal use;
	 * anything else, including none, sets SOAP encoding. The registry's type mapping for that
	 * encoding style is then returned, created if needed.
	 */
	public TypeMapping getTypeMapping(AttributeCollection metadata, Object msgContextObj) {
		
		MessageContext msgContext = (MessageContext)msgContextObj;
		
		String document = (String) metadata.get("style");
		if (document != null && document.equalsIgnoreCase("document"))
			msgContext.setEncodingStyle("");
		else
			msgContext.setEncodingStyle(Constants.URI_DEFAULT_SOAP_ENC);
		
		TypeMappingRegistry typeMappingRegistry = msgContext.getTypeMappingRegistry();
		return typeMappingRegistry.getOrMakeTypeMapping(msgContext.getEncodingStyle());
		
	}

	// CXF-based methods: they set properties on the request context of a JAX-WS service object,
	// which is reached through reflection.
	
	/**
	 * Sets JAX-WS authentication credentials on a JAX-WS service object.
	 * 
	 * <p><b>Properties Set:</b></p>
	 * <ul>
	 *   <li>{@code jakarta.xml.ws.security.auth.username} - The username for authentication</li>
	 *   <li>{@code jakarta.xml.ws.security.auth.password} - The password for authentication</li>
	 * </ul>
	 * 
	 * <p>The service is passed as a generic Object and its {@code getRequestContext} method is
	 * called through reflection.</p>
	 * 
	 * @param service The JAX-WS service object
	 * @param username The username for authentication
	 * @param password The password for authentication
	 */
	public void setUserNameAndPassword3(Object service, String username, String password) {
		
		// Like the other JAX-WS helpers, failures are logged and not thrown, so an object without
		// a public getRequestContext is left unchanged.
		if(CFLogs.WEBSERVICE_LOG.isDebugEnabled())
			CFLogs.WEBSERVICE_LOG.debug("Setting CXF authentication for user: " + username);
		
		try {
			// Use reflection to get the request context since the object is a JAX-WS service
			java.lang.reflect.Method getRequestContextMethod = service.getClass().getMethod("getRequestContext");
			// The request context map is changed in place, so the values apply to later calls on
			// that service object.
			@SuppressWarnings("unchecked") Map<String, Object> requestContext = (Map<String, Object>) getRequestContextMethod.invoke(service);
			
			requestContext.put(JAKARTA_WS_SECURITY_USERNAME, username);
			requestContext.put(JAKARTA_WS_SECURITY_PASSWORD, password);
			
			CFLogs.WEBSERVICE_LOG.debug("CXF authentication set successfully for user: " + username);
		}
		catch(Exception e) {
			CFLogs.WEBSERVICE_LOG.error("Failed to set CXF authentication", e);
		}
	}
	
	/**
	 * Sets the connect and request timeouts on a JAX-WS service object.
	 * 
	 * <p><b>Timeouts Set:</b></p>
	 * <ul>
	 *   <li>{@code com.sun.xml.ws.connect.timeout} - Connection timeout (ms)</li>
	 *   <li>{@code com.sun.xml.ws.request.timeout} - Request timeout (ms)</li>
	 * </ul>
	 * 
	 * @param service The JAX-WS service object
	 * @param timeout Timeout in milliseconds
	 */
	public void setTimeOut3(Object service, long timeout) {
		
		try {
			// Use reflection to get the request context since the object is a JAX-WS service
			java.lang.reflect.Method getRequestContextMethod = service.getClass().getMethod("getRequestContext");
			@SuppressWarnings("unchecked") Map<String, Object> requestContext = (Map<String, Object>) getRequestContextMethod.invoke(service);
			
			// The long is narrowed to int and used for both limits; 30000 sets connect and request
			// timeouts to 30000 ms each.
			requestContext.put(CXF_CONNECT_TIMEOUT, (int)timeout);
			requestContext.put(CXF_REQUEST_TIMEOUT, (int)timeout);
			
			if(CFLogs.WEBSERVICE_LOG.isDebugEnabled())
				CFLogs.WEBSERVICE_LOG.debug("Set CXF timeout: " + timeout + "ms");
		}
		catch(Exception e) {
			CFLogs.WEBSERVICE_LOG.error("Failed to set CXF timeout", e);
		}
	}
	
	/**
	 * Clears proxy settings from a JAX-WS service object.
	 * 
	 * <p><b>Properties Removed:</b></p>
	 * <ul>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyHost}</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPort}</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyUser}</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPassword}</li>
	 * </ul>
	 * 
	 * @param service The JAX-WS service object
	 */
	public void clearProxyAuthentication3(Object service) {
		
		try {
			// Use reflection to get the request context since the object is a JAX-WS service
			java.lang.reflect.Method getRequestContextMethod = service.getClass().getMethod("getRequestContext");
			@SuppressWarnings("unchecked") Map<String, Object> requestContext = (Map<String, Object>) getRequestContextMethod.invoke(service);
			
			// Removes all four keys that setProxyAuthentication3 may set.
			requestContext.remove(CXF_PROXY_HOST);
			requestContext.remove(CXF_PROXY_PORT);
			requestContext.remove(CXF_PROXY_USER);
			requestContext.remove(CXF_PROXY_PASSWORD);
			
			if(CFLogs.WEBSERVICE_LOG.isDebugEnabled())
				CFLogs.WEBSERVICE_LOG.debug("Cleared CXF proxy authentication");
		}
		catch(Exception e) {
			CFLogs.WEBSERVICE_LOG.error("Failed to clear CXF proxy authentication", e);
		}
	}
	
	/**
	 * Sets the proxy server and optional proxy authentication on a JAX-WS service object.
	 * 
	 * <p><b>Properties Set:</b></p>
	 * <ul>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyHost} - The proxy server hostname</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPort} - The proxy server port number</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyUser} - The proxy user name (optional)</li>
	 *   <li>{@code com.sun.xml.ws.transport.http.client.HttpTransportPipe.proxyPassword} - The proxy user password (optional)</li>
	 * </ul>
	 * 
	 * <p>Proxy authentication is only set if proxyUser is not null/empty.</p>
	 * 
	 * @param service The JAX-WS service object
	 * @param proxyServer Proxy hostname
	 * @param proxyPort Proxy port number as string (converted to int)
	 * @param proxyUser Proxy username (only set if not null/empty)
	 * @param proxyPassword Proxy password
	 */
	public void setProxyAuthentication3(Object service, String proxyServer, String proxyPort, 
	                                    String proxyUser, String proxyPassword) {
		
		try {
			// Use reflection to get the request context since the object is a JAX-WS service
			java.lang.reflect.Method getRequestContextMethod = service.getClass().getMethod("getRequestContext");
			@SuppressWarnings("unchecked") Map<String, Object> requestContext = (Map<String, Object>) getRequestContextMethod.invoke(service);
			
			// Set proxy host and port
			requestContext.put(CXF_PROXY_HOST, proxyServer);
			// The host is put before the port is parsed, so a non-numeric port leaves the host
			// set, logs the error and skips the user settings.
			requestContext.put(CXF_PROXY_PORT, Integer.parseInt(proxyPort));
			
			// Set proxy authentication only if proxyUser is provided
			if (!Utils.isNullOrEmptyString(proxyUser)) {
				requestContext.put(CXF_PROXY_USER, proxyUser);
				requestContext.put(CXF_PROXY_PASSWORD, proxyPassword);
			}
			
			if(CFLogs.WEBSERVICE_LOG.isDebugEnabled())
				CFLogs.WEBSERVICE_LOG.debug("Set CXF proxy: " + proxyServer + ":" + proxyPort);
		}
		catch(Exception e) {
			CFLogs.WEBSERVICE_LOG.error("Failed to set CXF proxy authentication", e);
		}
	}
	
}
