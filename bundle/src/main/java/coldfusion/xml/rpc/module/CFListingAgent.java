/*
 * Axis2 listing agent that takes the service name from the request URL using WebServiceUtil. If a
 * deployed service has that name, it hands off to the standard listing. Otherwise it writes an
 * HTTP 500 HTML page, which includes the deployment failure reason recorded for that service in
 * the "cfcFaults" configuration parameter. Both the URL and the reason are escaped before being
 * written into the page.
 */
package coldfusion.xml.rpc.module;

import coldfusion.xml.rpc.WebServiceUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.transport.http.ListingAgent;

public class CFListingAgent extends ListingAgent{
	
	public CFListingAgent(ConfigurationContext aConfigContext){
		super(aConfigContext);
	}

	/**
	 * Extract the service name from the given request URL
	 * 
	 * @param urlString
	 *            The request URL.
	 * @return Returns the service name.
	 */
	public String extractServiceName(String urlString) {
		return WebServiceUtil.getServiceName(urlString);
	}

	@Override
	public void processListService(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		String url = req.getRequestURL().toString();
		String serviceName = extractServiceName(url);
		HashMap services = configContext.getAxisConfiguration().getServices();

		// A missing or empty service map, or an unknown name, leads to the error page. An unknown
		// name also clears the "singleservice" session attribute, and getSession creates a session
		// if none exists.
		if (services != null && !services.isEmpty()) {
			Object serviceObj = services.get(serviceName);
			if (serviceObj != null) {
				super.processListService(req, res);
				return;
			} else {
				req.getSession().setAttribute("singleservice", null);
			}
		}
		// The jspName argument is not used by the overriding renderView.
		renderView(null, req, res);
	}
	
	protected void renderView(String jspName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
		httpServletResponse.setContentType("text/html; charset=utf-8");
		httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		PrintWriter writer = httpServletResponse.getWriter();
		writer.println("<h2>AXIS error</h2>");

		Parameter cfcFaultParam = configContext.getAxisConfiguration().getParameter("cfcFaults");
		// The "cfcFaults" parameter is read directly; when its value is null, or has no entry for
		// this service, the page contains only the heading.
		Object value = cfcFaultParam.getValue();
		if (null != value) {
			Map<String, String> cfcFaults = (Map<String, String>) value;
			String serviceName = WebServiceUtil.getServiceName(httpServletRequest.getRequestURL().toString());
			String errorMessage = cfcFaults.get(serviceName);
			if (null != errorMessage) {
				writer.println("<p>The CFC : " + escapeHtml(httpServletRequest.getRequestURL().toString()) + " cannot be deployed.");
				writer.println("<p>Reason : " + escapeHtml(errorMessage) + "</p>");
			} 
		}
	}

	// Escapes text written into the HTML error page
	private static String escapeHtml(String text) {
		// Escapes the five HTML-special characters and copies everything else; for example "a<b &
		// 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
