package coldfusion.xml.rpc.example.components;

import coldfusion.xml.rpc.CFComponentSkeleton;

/** axis1doc/Axis1AppStyle.cfc (Axis 1): no style of its own, its application's wssettings.style is document. */
public class Axis1AppStyle extends CFComponentSkeleton
{
	public String hello(String name)
	{
		return "Hello " + name;
	}
}
