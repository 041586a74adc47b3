package coldfusion.xml.rpc.example;

import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.SkeletonClassLoader;
import coldfusion.xml.rpc.activator.Activator;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.axis.AxisProperties;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * Does the host server's part for the bundle and no more: starts the bundle, its XmlRpcService and
 * an embedded Tomcat on 127.0.0.1 that serves the web root's components through the bundle.
 * <pre>
 *   serve [port] [engine]               publish the web root's *.cfc (port 0 or none: any free port;
 *                                       engine: the engine version setting, "2" unless given)
 *   call &lt;wsdl&gt; &lt;operation&gt; [args...]   consume a web service (WebServiceCall)
 * </pre>
 */
public class ExampleHost
{
	private final Tomcat tomcat;
	private final XmlRpcServiceImpl service;
	private final File webroot;

	private ExampleHost(Tomcat tomcat, XmlRpcServiceImpl service, File webroot)
	{
		this.tomcat = tomcat;
		this.service = service;
		this.webroot = webroot;
	}

	public static void main(String[] args) throws Exception
	{
		String mode = args.length > 0 ? args[0] : "serve";
		if ("call".equals(mode))
		{
			WebServiceCall.main(Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		if (!"serve".equals(mode))
		{
			System.err.println("usage: serve [port] [engine] | call <wsdl> <operation> [args...]");
			System.exit(2);
		}
		File work = Files.createTempDirectory("example-host").toFile();
		ExampleHost host = start(args.length > 1 ? Integer.parseInt(args[1]) : 0,
				new File(work, "webservices.settings"), new File(work, "stubs"));
		if (args.length > 2)
		{
			host.service.setWSEngineVersion(args[2]);
		}
		for (String path : host.componentPaths())
		{
			System.out.println(host.url(path) + "?wsdl");
		}
		System.out.println("Serving on http://127.0.0.1:" + host.getPort() + "/ (Ctrl+C stops)");
		host.tomcat.getServer().await();
	}

	/** Starts the bundle and its XmlRpcService, as the host does. */
	static XmlRpcServiceImpl startService(File settingsFile, File stubDir) throws Exception
	{
		new Activator().start(null);
		// Axis 1 keeps the class loaders it first searches: it takes them here, not in a request of a web
		// application that stops with its host (a later host in this JVM could not use them).
		AxisProperties.getNameDiscoverer();
		XmlRpcServiceImpl service = new XmlRpcServiceImpl(settingsFile, stubDir.getPath());
		if (!settingsFile.exists())
		{
			// The host ships a settings file; a first start writes an empty one (8 slots: no engine version, so "2").
			Vector settings = new Vector();
			for (int i = 0; i < 8; i++)
			{
				settings.add(new ConfigMap());
			}
			service.serialize(settings, settingsFile, true, null, null, null);
		}
		service.start();
		ServiceFactory.setXmlRpcService(service);
		return service;
	}

	/** Starts the bundle and the host on 127.0.0.1 (port 0: any free one). */
	public static ExampleHost start(int port, File settingsFile, File stubDir) throws Exception
	{
		XmlRpcServiceImpl service = startService(settingsFile, stubDir);
		File webroot = webroot();
		registerComponents(webroot, "");

		File work = stubDir.getAbsoluteFile().getParentFile();
		File repository = new File(work, "axis2");
		repository.mkdirs();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(work, "tomcat").getPath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", webroot.getAbsolutePath());
		Wrapper wrapper = Tomcat.addServlet(context, "cfc", new CfcHostServlet(service));
		// Axis2 reads its configuration from the servlet's init parameters: the bundle's axis2.xml and an
		// (empty) repository, as services are deployed per request.
		wrapper.addInitParameter("axis2.xml.url", XmlRpcServiceImpl.class.getResource("axis2.xml").toString());
		wrapper.addInitParameter("axis2.repository.path", repository.getPath());
		context.addServletMappingDecoded("*.cfc", "cfc");
		tomcat.start();
		return new ExampleHost(tomcat, service, webroot);
	}

	/** The web root: -Dexample.webroot, else example/webroot or webroot below the working directory. */
	static File webroot()
	{
		String dir = System.getProperty("example.webroot");
		if (dir == null)
		{
			dir = new File("example/webroot").isDirectory() ? "example/webroot" : "webroot";
		}
		return new File(dir).getAbsoluteFile();
	}

	/**
	 * Stands in for the host's component compiler: each /dir/Name.cfc is the example's skeleton class
	 * components.Name; a folder's wssettings.properties are the wssettings of its application.
	 */
	private static void registerComponents(File dir, String path) throws Exception
	{
		for (File f : dir.listFiles())
		{
			String name = f.getName();
			if (f.isDirectory())
			{
				registerComponents(f, path + "/" + name);
			}
			else if (name.endsWith(".cfc"))
			{
				registerComponent(path + "/" + name);
			}
			else if (name.equals("wssettings.properties"))
			{
				Properties wssettings = new Properties();
				try (Reader in = new FileReader(f))
				{
					wssettings.load(in);
				}
				ApplicationScopeTracker.getApplicationScope(CfcHostServlet.applicationName(path + "/"))
						.getApplicationSettingsMap().put("wssettings", new HashMap(wssettings));
			}
		}
	}

	/** Registers (again) the component at this web path, as the host does when it compiles it. */
	static void registerComponent(String path) throws ClassNotFoundException
	{
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
		SkeletonClassLoader.register(path, Class.forName(ExampleHost.class.getPackageName() + ".components." + name)
				.asSubclass(coldfusion.xml.rpc.CFComponentSkeleton.class));
	}

	/** The web paths of the components in the web root. */
	public String[] componentPaths() throws Exception
	{
		return Files.walk(webroot.toPath()).filter(p -> p.toString().endsWith(".cfc"))
				.map(p -> "/" + webroot.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
				.sorted().toArray(String[]::new);
	}

	public int getPort()
	{
		return tomcat.getConnector().getLocalPort();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + getPort() + path;
	}

	public XmlRpcServiceImpl getService()
	{
		return service;
	}

	public File getWebroot()
	{
		return webroot;
	}

	public ServletContext getServletContext()
	{
		return ((Context) tomcat.getHost().findChild("")).getServletContext();
	}

	public void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}
}
