package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Given.cfc: publishes the WSDL it is given (relative to its folder) instead of a generated one. */
public class Given extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("wsdlfile", "given.wsdl");
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}
}
