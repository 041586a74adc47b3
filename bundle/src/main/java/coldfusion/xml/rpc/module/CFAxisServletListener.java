package coldfusion.xml.rpc.module;

import coldfusion.xml.rpc.WebServiceUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.http.AxisServletListener;

public class CFAxisServletListener extends AxisServletListener
{

    private String scheme;

    /**
     * Initialization of a transport listener.
     * 
     * @param configurationContext
     *            The ConfigurationContext this listener will run within.
     * @param transportInDescription
     *            TransportInDescription
     */
    @Override
    public void init(ConfigurationContext configurationContext,
            TransportInDescription transportInDescription) throws AxisFault {
        super.init(configurationContext, transportInDescription);
        // The transport name, e.g. "http" or "https", becomes the URL scheme of every endpoint.
        this.scheme = transportInDescription.getName();
    }

    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault
    {
        // -1 means the port is not known yet, so no endpoint address can be formed.
        if (getPort() == -1)
        {
            throw new AxisFault("Port number for transport " + scheme + " has not yet been detected");
        }
        
        // The service name may arrive with its dotted path repeated (e.g. "a.b.a.b").
        // Build the first half of the segments; if the rest of the name repeats it,
        // use only that first half.
        
        String[] split = serviceName.split("\\.");
        // A single-segment name is used unchanged.
        if (split.length != 1)
        { 
            String tempServiceName = "";

            // Worked example: "a.b.a.b" has 4 segments, so the first half is "a.b". The rest,
            // "a.b", begins with it, so the name becomes "a.b". With "a.b.c" the first half is "a",
            // the rest "b.c" does not begin with it, and the name is unchanged.
            for (int i = 0; i < split.length / 2 ; i++)
            {
                tempServiceName += split[i];
                tempServiceName += ".";
            }
            // Removes the trailing dot added by the loop.
            tempServiceName = tempServiceName.substring(0, tempServiceName.length() - 1);

            if (serviceName.substring(tempServiceName.length() + 1).startsWith(tempServiceName))
            {
                serviceName = tempServiceName;
            }
        }

        serviceName = WebServiceUtil.getCFCPathForEndpoint(serviceName);

        String endpointReference = scheme + "://" + ip + ":" + getPort() + "/" + serviceName;

        EndpointReference endpoint = new EndpointReference(endpointReference);
        return new EndpointReference[] { endpoint };
    }
}
