package coldfusion.xml.rpc.module;

import coldfusion.log.CFLogs;

import java.util.Map;

import org.apache.axis2.AxisFault;

import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.ParameterIncludeImpl;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.AxisEvent;
import org.apache.axis2.engine.AxisObserver;

/**
 * Applies the port and port type names CFCDeployer puts on a component's service (parameters
 * CommonEndPointName, SOAP11EndPoint, SOAP12EndPoint, PortTypeName), which Axis2 itself does not
 * read, when the service is deployed. A common name takes the place of the service name in Axis2's
 * endpoint names (Foo: FooHttpSoap11Endpoint, FooHttpSoap12Endpoint), as a plain bindingname does
 * in the binding names. Listed in axis2.xml.
 */
public class CFPortNames extends ParameterIncludeImpl implements AxisObserver
{
	public void init(AxisConfiguration axisConfig)
	{
	}

	public void serviceUpdate(AxisEvent event, AxisService service)
	{
		if (event.getEventType() != AxisEvent.SERVICE_DEPLOY)
			return;
		Object portTypeName = service.getParameterValue("PortTypeName");
		try
		{
			if (portTypeName != null)
				service.addParameter(new Parameter("portTypeName", portTypeName));
		}
		catch (AxisFault e)
		{
			CFLogs.WEBSERVICE_LOG.error(e);
		}
		Map<String, AxisEndpoint> endpoints = service.getEndpoints();
		for (AxisEndpoint endpoint : endpoints.values().toArray(new AxisEndpoint[0]))
		{
			String name = endpoint.getName();
			Object newName = null;
			if (name.endsWith("Soap11Endpoint"))
				newName = service.getParameterValue("SOAP11EndPoint");
			else if (name.endsWith("Soap12Endpoint"))
				newName = service.getParameterValue("SOAP12EndPoint");
			Object common = service.getParameterValue("CommonEndPointName");
			if (newName == null && common != null && name.startsWith(service.getName()))
				newName = common + name.substring(service.getName().length());
			if (newName != null)
			{
				endpoints.remove(name);
				endpoint.setName((String) newName);
				endpoints.put((String) newName, endpoint);
				if (name.equals(service.getEndpointName()))
					service.setEndpointName((String) newName);
			}
		}
	}

	public void serviceGroupUpdate(AxisEvent event, AxisServiceGroup serviceGroup)
	{
	}

	public void moduleUpdate(AxisEvent event, AxisModule module)
	{
	}
}
