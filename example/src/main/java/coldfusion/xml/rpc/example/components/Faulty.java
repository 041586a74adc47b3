package coldfusion.xml.rpc.example.components;

import coldfusion.xml.rpc.CFComponentSkeleton;

import java.util.List;

/** Faulty.cfc: a skeleton Axis2 cannot make a service of (a return type with a wildcard). */
public class Faulty extends CFComponentSkeleton
{
	public List<?> items()
	{
		return null;
	}
}
