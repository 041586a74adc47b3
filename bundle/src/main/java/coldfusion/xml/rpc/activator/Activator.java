/*
 * Bundle start and stop hooks for the Axis 1 module. Starting sets the Axis property keyed by the
 * TransportClientProperties interface name to AxisTransportClientProperties, so Axis reads proxy
 * settings through that class. Stopping passes the bundle name and registration to
 * FelixUtil.stopBundle.
 */
package coldfusion.xml.rpc.activator;

import coldfusion.server.felix.FelixUtil;
import coldfusion.xml.rpc.module.AxisTransportClientProperties;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.axis.AxisProperties;
import org.apache.axis.components.net.TransportClientProperties;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceRegistration serviceReg;
	private String bundleName = "axis";

	public void start(BundleContext context) {
		AxisProperties.setProperty(TransportClientProperties.class.getName(), AxisTransportClientProperties.class.getName());
	}

	/**
	 * Joins the file part of each URL of this class's loader, separated by the platform path
	 * separator. The cast requires that loader to be a URLClassLoader.
	 */
	protected static String getClasspathFromClassloader() {
		StringBuffer buf = new StringBuffer();
		ClassLoader cl = Activator.class.getClassLoader();
		URL[] urls = ((URLClassLoader) cl).getURLs();
		for (URL url : urls) {
			if (buf.length() > 0)
				buf.append(File.pathSeparator);
			buf.append(url.getFile());
		}
		return buf.toString();
	}

	public void stop(BundleContext context) {
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}
}
