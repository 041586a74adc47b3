package coldfusion.xml.rpc.module;

import coldfusion.xml.rpc.WebServiceUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.dispatchers.AbstractServiceDispatcher;

/**
 * Finds the service of a component URL (/app/Echo.cfc): the service CFAxis2Servlet deployed under
 * WebServiceUtil.getServiceName of that URL (app.Echo). Listed first in axis2.xml's dispatchers.
 */
public class CFServiceDispatcher extends AbstractServiceDispatcher
{
	public AxisService findService(MessageContext msgContext) throws AxisFault
	{
		EndpointReference to = msgContext.getTo();
		if (to == null || to.getAddress() == null)
			return null;
		return msgContext.getConfigurationContext().getAxisConfiguration()
				.getService(WebServiceUtil.getServiceName(to.getAddress()));
	}

	public void initDispatcher()
	{
		init(new HandlerDescription("CFServiceDispatcher"));
	}
}
