package coldfusion.xml.rpc.example;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's servlet for *.cfc: sets what the host sets for a request (the page context, the
 * component's metadata, the current FusionContext) and hands the request to the bundle's Axis2 or
 * Axis 1 servlet, by the engine version setting.
 */
public class CfcHostServlet extends HttpServlet
{
	private final XmlRpcServiceImpl service;
	private final Map<String, Long> compiled = new ConcurrentHashMap<String, Long>();
	private Object axis2Servlet;
	private Object axisServlet;

	public CfcHostServlet(XmlRpcServiceImpl service)
	{
		this.service = service;
	}

	/** A component's application is its folder ("/" for the web root). */
	static String applicationName(String path)
	{
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String path = req.getServletPath();
		File file = new File(getServletContext().getRealPath(path));
		if (!file.isFile())
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// A changed component file is compiled again: its metadata holds no skeleton until the next instance.
		long lastModified = file.lastModified();
		Long compiledAt = compiled.put(path, lastModified);
		if (compiledAt != null && compiledAt != lastModified)
		{
			try
			{
				ExampleHost.registerComponent(path);
			}
			catch (ClassNotFoundException e)
			{
				throw new ServletException(e);
			}
		}
		NeoPageContext pageContext = new NeoPageContext();
		req.setAttribute("coldfusion.runtime.NeoPageContext", pageContext);
		req.setAttribute("cfcMetadata", MetadataUtils.getComponentMetadata(path.substring(0, path.length() - 4), pageContext, null));
		FusionContext.setCurrent(new FusionContext(applicationName(path), getServletContext(), pageContext));
		try
		{
			boolean post = "POST".equals(req.getMethod());
			if ("2".equals(service.getWSEngineVersion()))
			{
				Object servlet = axis2Servlet();
				if (post)
					service.doAxis2Post(servlet, req, resp);
				else
					service.doAxis2Get(servlet, req, resp);
			}
			else
			{
				Object servlet = axisServlet();
				if (post)
					service.doAxisPost(servlet, req, resp);
				else
					service.doAxisGet(servlet, req, resp);
			}
		}
		finally
		{
			FusionContext.setCurrent(null);
		}
	}

	private synchronized Object axis2Servlet() throws ServletException
	{
		if (axis2Servlet == null)
			axis2Servlet = service.initCFAxis2Servlet(getServletConfig());
		return axis2Servlet;
	}

	private synchronized Object axisServlet() throws ServletException
	{
		if (axisServlet == null)
		{
			// The web root holds no WEB-INF/server-config.wsdd, so Axis 1 reads the bundle's one from the classpath; its
			// client reads the bundle's client-config.wsdd, named here so that CFAxisServlet keeps it.
			System.setProperty("axis.ClientConfigFile", "client-config.wsdd");
			axisServlet = service.initCFAxisServlet(getServletConfig());
		}
		return axisServlet;
	}
}
