// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import jakarta.servlet.ServletContext;

// The current request's context, one per thread; the host sets it for each request.
public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

	public NeoPageContext pageContext;
	private final String applicationName;
	private final ServletContext servletContext;
	private String currentSOAPResponse;

	public FusionContext(String applicationName, ServletContext servletContext, NeoPageContext pageContext) {
		this.applicationName = applicationName;
		this.servletContext = servletContext;
		this.pageContext = pageContext;
	}

	public static FusionContext getCurrent() {
		return current.get();
	}

	public static void setCurrent(FusionContext context) {
		current.set(context);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getCurrentSOAPResponse() {
		return currentSOAPResponse;
	}

	public void setCurrentSOAPResponse(String response) {
		currentSOAPResponse = response;
	}
}
