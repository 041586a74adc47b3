package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Axis1BadStyle.cfc: a style Axis 1 does not publish (refused with InvalidWSDLStyleException). */
public class Axis1BadStyle extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("style", "message");
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}
}
