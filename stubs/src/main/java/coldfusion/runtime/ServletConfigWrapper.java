// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.util.Enumeration;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

public class ServletConfigWrapper implements ServletConfig {
	private final ServletConfig config;

	public ServletConfigWrapper(ServletConfig config) {
		this.config = config;
	}

	public String getServletName() {
		return config.getServletName();
	}

	public ServletContext getServletContext() {
		return config.getServletContext();
	}

	public String getInitParameter(String name) {
		return config.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return config.getInitParameterNames();
	}
}
