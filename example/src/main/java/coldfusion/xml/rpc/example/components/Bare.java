package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Bare.cfc: document style (doc/lit bare), its own namespace, port, binding and port type names. */
public class Bare extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("style", "document");
		__metadata.put("hint", "Greets in document style.");
		__metadata.put("namespace", "http://example.org/bare");
		__metadata.put("serviceportname", "BarePort");
		__metadata.put("bindingname", "Bare");
		__metadata.put("porttypename", "BareType");
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}
}
