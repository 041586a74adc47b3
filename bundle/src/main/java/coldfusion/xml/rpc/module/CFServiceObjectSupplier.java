package coldfusion.xml.rpc.module;

import coldfusion.filter.FusionContext;
import coldfusion.xml.rpc.CFComponentSkeleton;

import org.apache.axis2.description.AxisService;

/*
 * The page context is only available at request time, so this supplier
 * sets it on the component skeleton each time the service object is fetched.
 */
public class CFServiceObjectSupplier {
	
	public Object getServiceObject(AxisService service)
	{
		Object value = service.getParameter("serviceObject").getValue();
		// Only component skeletons receive the page context; other service objects are returned as
		// they are.
		if ( value instanceof CFComponentSkeleton ) {
			CFComponentSkeleton skeleton = (CFComponentSkeleton) value;
			FusionContext fusionContext = FusionContext.getCurrent();
			skeleton.__setPageContext(fusionContext.pageContext);
		
		}
		return value;
	}

}
