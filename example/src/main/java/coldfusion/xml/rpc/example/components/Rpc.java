package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Rpc.cfc: a style the Axis2 engine does not publish (refused with InvalidWSDLStyleException). */
public class Rpc extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("style", "rpc");
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}
}
