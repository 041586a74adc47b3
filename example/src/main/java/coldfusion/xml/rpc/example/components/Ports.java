package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Ports.cfc: one name per SOAP version for its ports and bindings. */
public class Ports extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("serviceportname", "{SOAP11EndPoint=PortsSoap11, SOAP12EndPoint=PortsSoap12}");
		__metadata.put("bindingname", "{SOAP11BindingName=PortsBinding11, SOAP12BindingName=PortsBinding12}");
	}

	public int twice(int n)
	{
		return 2 * n;
	}
}
