/*
 * Supplies Axis 1 proxy host, port, user and password. Each getter first reads a
 * "coldfusion.proxy*" property from the current Axis MessageContext. It uses the inherited default
 * only when there is no context or the property is null.
 */
package coldfusion.xml.rpc.module;

import org.apache.axis.MessageContext;
import org.apache.axis.components.net.DefaultHTTPTransportClientProperties;

public class AxisTransportClientProperties extends DefaultHTTPTransportClientProperties {

	@Override
	public String getProxyHost() {
		String ret = null;
		// The current context is looked up on every call, so different calls can each use their
		// own proxy settings.
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("coldfusion.proxyHost");
		}
		if (ret == null) {
			ret = super.getProxyHost();
		}

		return ret;
	}

	@Override
	public String getProxyPort() {
		String ret = null;
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("coldfusion.proxyPort");
		}
		if (ret == null) {
			ret = super.getProxyPort();
		}
		return ret;
	}

	@Override
	public String getProxyUser() {
		String ret = null;
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("coldfusion.proxyUser");
		}
		if (ret == null) {
			ret = super.getProxyUser();
		}
		return ret;
	}

	@Override
	public String getProxyPassword() {
		String ret = null;
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("coldfusion.proxyPassword");
		}
		if (ret == null) {
			ret = super.getProxyPassword();
		}
		return ret;
	}
}
