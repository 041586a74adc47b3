/*
 * An Axis 1 component whose class metadata asks for document style and a fixed service address,
 * with one integer adding method and a __needQuery that answers true.
 */
package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.xml.rpc.CFComponentSkeleton;

/** Axis1Doc.cfc (Axis 1): document style from its metadata (document/literal wrapped). */
public class Axis1Doc extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("style", "document");
		__metadata.put("serviceaddress", "http://example.org/axis1doc");
	}

	public int add(int a, int b)
	{
		return a + b;
	}

	public boolean __needQuery()
	{
		return true;
	}
}
