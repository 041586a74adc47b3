package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.MessageContext;

/** Axis1Echo.cfc (Axis 1, rpc/encoded): WSDL names from its metadata, the host's wrappers, a failing method. */
public class Axis1Echo extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("hint", "Echoes what it is sent (Axis 1).");
		__metadata.put("namespace", "urn:axis1echo");
		__metadata.put("displayname", "Axis1EchoService");
		__metadata.put("serviceportname", "Axis1EchoPort");
		__metadata.put("porttypename", "Axis1EchoType");
		__metadata.put("bindingname", "Axis1EchoBinding");
		Map echo = new HashMap();
		echo.put("name", "echo");
		echo.put("returnQName", "echoed");
		__metadata.put("functions", new Object[] {echo});
	}

	/** The last instance that served a call, and whether it had the host's page context then. */
	public static volatile Axis1Echo last;
	public static volatile boolean hadPageContext;

	public String echo(String text)
	{
		last = this;
		hadPageContext = pageContext != null;
		return text;
	}

	/** Fails as a component function does: the host's skeleton hands the error on as a CFCInvocationException. */
	public String fail(String reason)
	{
		throw __createCFCInvocationException(new IllegalStateException(reason));
	}

	/** A property of this service's description (CFCHandler stores each returnQName under its function's name). */
	public String serviceProperty(String name)
	{
		return (String) MessageContext.getCurrentContext().getService().getServiceDescription().getProperty(name);
	}

	public CFBoolean echoBoolean(CFBoolean value)
	{
		return value;
	}

	public CFInteger echoInteger(CFInteger value)
	{
		return value;
	}

	public CFLong echoLong(CFLong value)
	{
		return value;
	}

	public CFDouble echoDouble(CFDouble value)
	{
		return value;
	}

	public boolean __needQuery()
	{
		return true;
	}
}
