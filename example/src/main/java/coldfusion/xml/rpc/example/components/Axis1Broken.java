package coldfusion.xml.rpc.example.components;

import coldfusion.xml.rpc.CFComponentSkeleton;

/** Axis1Broken.cfc: a skeleton that cannot be built (its constructor fails). */
public class Axis1Broken extends CFComponentSkeleton
{
	public Axis1Broken()
	{
		throw new IllegalStateException("Axis1Broken cannot be built");
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}
}
