package coldfusion.xml.rpc.example;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example's "call" mode: does what a host page does when it calls a web service.
 * <pre>
 *   call &lt;wsdl URL | registered name&gt; &lt;operation&gt; [args...] [--key=value...]
 * </pre>
 * The --key=value entries are the web service's config (username, password, timeout, port, proxyserver,
 * proxyport, refreshwsdl, registerservice, wsversion, wsdl2javaargs, savejava, ...). The settings file and the
 * stubs are kept in -Dexample.work (default: example-call in the temp folder), so a later call knows a
 * service stored with --registerservice=true.
 */
class WebServiceCall
{
	static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: call <wsdl URL | registered name> <operation> [args...] [--key=value...]");
			System.exit(2);
		}
		Map config = new HashMap();
		List<Object> params = new ArrayList<Object>();
		for (String arg : Arrays.asList(args).subList(2, args.length))
		{
			int eq = arg.indexOf('=');
			if (arg.startsWith("--") && eq > 2)
				config.put(arg.substring(2, eq), arg.substring(eq + 1));
			else
				params.add(arg);
		}
		File work = new File(System.getProperty("example.work", new File(System.getProperty("java.io.tmpdir"), "example-call").getPath()));
		XmlRpcServiceImpl service = ExampleHost.startService(new File(work, "webservices.settings"), new File(work, "stubs"));
		// The page's context: the Axis2 stub's listener records the SOAP response in it.
		FusionContext.setCurrent(new FusionContext("/", null, new NeoPageContext()));
		try
		{
			Object result = service.getWebServiceProxy(args[0], config).invoke(args[1], params.toArray());
			System.out.println(result instanceof Object[] ? Arrays.deepToString((Object[]) result) : String.valueOf(result));
		}
		catch (Exception e)
		{
			// The host's exceptions carry their details in public fields (e.g. the WSDL and the HTTP status).
			StringBuilder details = new StringBuilder(e.toString());
			for (Field f : e.getClass().getFields())
				details.append(' ').append(f.getName()).append('=').append(f.get(e));
			System.err.println(details);
			throw e;
		}
		finally
		{
			FusionContext.setCurrent(null);
		}
	}
}
