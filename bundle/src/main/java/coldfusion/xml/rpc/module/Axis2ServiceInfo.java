/*
 * Holds the Axis 2 stub classes generated for one WSDL, keyed by port, and turns them into
 * ServiceProxy instances. getServiceProxy takes a stub from getStub, applies the app-server
 * chunking rule and then either plain credentials or an NTLM authenticator. The authenticator's
 * host comes from the stored WSDL URL. Each stub created by getStub gets a listener that copies
 * every SOAP envelope into the current FusionContext, so the last SOAP response can be read back
 * later.
 */
package coldfusion.xml.rpc.module;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;
import coldfusion.util.SoftPool;
import coldfusion.xml.rpc.Axis2ServiceProxy;
import coldfusion.xml.rpc.CFUserCredential;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceProxy;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.MessageContextListener;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;

public class Axis2ServiceInfo extends ServiceInfo {
	/**
	 * Kept only to derive the host name for NTLM authentication.
	 */
	private final String wsdl;

	public Axis2ServiceInfo(String name, Map ports, String wsdl) {
		super(name, ports);
		this.wsdl = wsdl;
	}

	@Override
	public ServiceProxy getServiceProxy(String port, CFUserCredential cfUserCredential) {

		String username = cfUserCredential.getUsername();
		String password = cfUserCredential.getPassword();
		String authtype = cfUserCredential.getAuthtype();
		String workstation = cfUserCredential.getWorkstation();
		String ntlmdomain = cfUserCredential.getDomain();

		// An absent or empty NTLM domain becomes a single space rather than null or "".
		String domain = ntlmdomain;
		if (domain == null || domain.isEmpty()) {
			domain = " ";
		}

		// The auth type is recorded before the isNTLMAuth() checks below, which choose between
		// plain credentials and NTLM.
		setAuthtype(authtype);

		Stub stub = getStub(port);

		// When the app server type is 1, chunked transfer is turned off on this stub.
		if (AppServerUtils.getAppServerType() == 1) {
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");
		}

		Axis2ServiceProxy serviceProxy = new Axis2ServiceProxy(stub, getParamInfo(port, stub), getPool(port));
		// Plain username and password go on the proxy only for non-NTLM calls with a non-empty
		// username.
		if (!isNTLMAuth() && (username != null && username.length() > 0)) {
			serviceProxy.setUsername(username);
			serviceProxy.setPassword(password);
		}

		// For NTLM, an authenticator limited to the NTLM scheme is attached to the stub options.
		// Chunking is forced off and the HTTP client is reused, so all requests go through one
		// client.
		if (isNTLMAuth()) {
			HttpTransportPropertiesImpl.Authenticator authenticator = new HttpTransportPropertiesImpl.Authenticator();
			List<String> authScheme = new ArrayList<String>();
			authScheme.add("NTLM");
			authenticator.setAuthSchemes(authScheme);
			authenticator.setUsername(username);
			authenticator.setPassword(password);
			authenticator.setHost(getHostName(wsdl));
			authenticator.setDomain(domain);
			authenticator.setRealm(workstation);
			stub._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
			stub._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);
		}
		return serviceProxy;
	}

	private String getHostName(String url) {
		String host = null;
		try {
			URI uri = new URI(url);
			String domain = uri.getHost();
			host = domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;

		} catch (URISyntaxException e) {
			throw new ServiceInfo.ServiceStubInstantiationException(e);
		}
		return host;
	}

	@Override
	public Stub getStub(String port) {
		// A null port falls back to the default port.
		if (port == null) {
			port = default_port;
		}

		// A pooled stub is reused when one is available. A new instance is built when the port has
		// no pool or the pool returns nothing.
		SoftPool pool = (SoftPool) stubs.get(port);

		try {
			Stub s = null;

			if (null != pool) {
				s = (Stub) pool.checkOut();
			}

			if (null == s) {

				final Class stub_clazz = (Class) portMap.get(port);

				if (stub_clazz == null) {
					throw new ServiceInfo.BadPortException(port);
				}

				s = (Stub) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return stub_clazz.getDeclaredConstructor().newInstance();
					}
				});

				AxisService axisService = s._getServiceClient().getAxisService();
				if (null != axisService) {
					// Only newly built stubs get this listener; pooled stubs already carry theirs.
					axisService.addMessageContextListener(new MessageContextListener() {
						public void attachServiceContextEvent(ServiceContext sc, MessageContext mc) {
						}

						public void attachEnvelopeEvent(MessageContext mc) {
							SOAPEnvelope envelope = mc.getEnvelope();

							if (null != envelope) {
								// The envelope is cloned before serializeAndConsume, because that
								// call consumes the object it writes. Serialization errors are
								// logged, and whatever text was written is still stored.
								OMElement clone = envelope.cloneOMElement();
								StringWriter writer = new StringWriter();
								try {
									clone.serializeAndConsume(writer);
								} catch (XMLStreamException e) {
									CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis2ServiceInfo.ErrorGettingResponse"), e);
								}
								String soapResponse = writer.toString();
								FusionContext current = FusionContext.getCurrent();
								if (null != current) {
									current.setCurrentSOAPResponse(soapResponse);
								}
							}
						}
					});
				}
			}

			return s;
		} catch (ServiceInfo.BadPortException badport) {
			throw badport;
		} catch (PrivilegedActionException pex) {
			throw new ServiceInfo.ServiceStubInstantiationException(pex.getException());
		} catch (Exception ex) {
			throw new ServiceInfo.ServiceStubInstantiationException(ex);
		}
	}
}
