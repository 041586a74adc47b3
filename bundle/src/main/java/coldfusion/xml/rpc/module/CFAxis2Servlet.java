/*
 * Exposes deployed components as Axis2 web services, deploying each one lazily on its first GET or
 * POST. Each request derives a service name from the request URL, undeploys that service if the
 * component's metadata no longer holds a skeleton class, and deploys it from a new skeleton
 * instance if the name is not registered. Only then is the request handed to the base servlet.
 * Transport setup finds the HTTP and HTTPS servlet listeners, falls back to a default HTTP one,
 * and starts a listener manager over the shared configuration context.
 */
package coldfusion.xml.rpc.module;

import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.SkeletonClassLoader;
import coldfusion.xml.rpc.WebServiceUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.MissingResourceException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.ListenerManager;
import org.apache.axis2.kernel.TransportListener;
import org.apache.axis2.transport.http.AxisServlet;
import org.apache.axis2.transport.http.AxisServletListener;

public class CFAxis2Servlet extends AxisServlet
{
    /**
     * Set by initTransports from axis2.xml, or created there as the default receiver when neither
     * scheme is configured.
     */
    private transient AxisServletListener httpListener;

    private transient AxisServletListener httpsListener;

    protected void initTransports() throws AxisFault
    {
        // It is possible to configure a Transport Receiver twice. E.g. once for "http" and once for "https".
        // We handle this by defining an instance of AxisServletListener for each possible scheme.
        httpListener = getAxisServletListener("http");
        httpsListener = getAxisServletListener("https");

        // With no receiver for either scheme, a default HTTP receiver is registered so requests
        // still have an inbound transport.
        if (httpListener == null && httpsListener == null)
        {
            // The receiver was not configured at all. Warn the user and setup a default.
            CFLogs.WEBSERVICE_LOG
                    .warn("No transportReceiver for " + AxisServletListener.class.getName() + " found. "
                            + "An instance for HTTP will be configured automatically. Please update your axis2.xml file!");
            httpListener = new AxisServletListener();
            TransportInDescription transportInDescription = new TransportInDescription("http");
            transportInDescription.setReceiver(httpListener);
            axisConfiguration.addTransportIn(transportInDescription);
        }
        else if (httpListener != null && httpsListener != null && httpListener.getPort() == -1
                && httpsListener.getPort() == -1)
        {
            // Two port-less listeners only produce a warning; initialisation continues unchanged.
            CFLogs.WEBSERVICE_LOG.warn("If more than one transportReceiver for " + AxisServletListener.class.getName()
                    + " exists, then all instances must be configured with a port number. "
                    + "WSDL generation will be unreliable.");
        }

        // init the listener manager
        ListenerManager listenerManager = new ListenerManager();
        // The listener manager registers no JVM shutdown hook of its own.
        listenerManager.setShutdownHookRequired(false);
        // init must run before start, since start works on the context given here.
        listenerManager.init(configContext);
        listenerManager.start();

    }

    /**
     * This method retrieves the AxisServletListener for the given scheme.
     * @param name is the scheme identifier, eg. "http" or "https".
     * @return the AxisServletListener for the transport scheme, or null if there is no such transport scheme.
     */
    private AxisServletListener getAxisServletListener(String name)
    {
        // Returns null both when the scheme is not registered and when its receiver is some other
        // listener type.
        TransportInDescription desc = axisConfiguration.getTransportIn(name);
        if (desc == null)
        {
            return null;
        }

        TransportListener receiver = desc.getReceiver();
        if (receiver instanceof AxisServletListener)
        {
            return (AxisServletListener) receiver;
        }
        else
        {
            return null;
        }
    }

    protected void initGetRequestProcessors(ServletConfig config)
    {
        // Replaces the base servlet's GET processor with CFListingAgent over the same
        // configuration context.
        agent = new CFListingAgent(configContext);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Runs before super.doPost so the service is already in axisConfiguration when the base
        // servlet dispatches.
        processService(req);
        super.doPost(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processService(request);
        super.doGet(request, response);
    }

    private void processService(HttpServletRequest req) throws AxisFault
    {
        String serviceName = WebServiceUtil.getServiceName(req.getRequestURL().toString());

        // Undeploying before the lookup lets a stale service be removed and redeployed within the
        // same request.
        undeployServiceIfModified(req, serviceName);

        AxisService service = axisConfiguration.getService(serviceName);
        if (null == service)
        {
            deployService(req);
        }
    }

    private void undeployServiceIfModified(HttpServletRequest request, String serviceName) throws AxisFault
    {
        try
        {
            String path = Utils.getServletPath(request);
            // Strips the last four characters, e.g. "/x/Svc.cfc" becomes "/x/Svc"; a shorter path
            // throws, which the catch turns into an AxisFault.
            path = path.substring(0, path.length() - 4);

            AttributeCollection metadata = (AttributeCollection) MetadataUtils.getComponentMetadata(path,
                    (NeoPageContext) request
                            .getAttribute("coldfusion.runtime.NeoPageContext"),
                    null);

            // Undeploys only when the metadata has no skeleton and a service of that name is
            // currently registered.
            Class skeletonClass = (Class) metadata.get("skeleton");
            if (null == skeletonClass && null != axisConfiguration.getService(serviceName))
            {
                undeployService(serviceName);
            }
        }
        catch (Throwable t)
        {
            // Every failure, including a bad cast or missing metadata, surfaces as an AxisFault
            // carrying the cause.
            throw new AxisFault(RB.getString(this, "CFAxis2Servlet.errorWhileUndeploying"), t);
        }
    }

    private void undeployService(String serviceName) throws AxisFault
    {
        // Removes the group named after the service, then its group context, so the next lookup
        // finds nothing and triggers redeployment.
        AxisServiceGroup serviceGroup = axisConfiguration.removeServiceGroup(serviceName);
        configContext.removeServiceGroupContext(serviceGroup);
    }

    private void deployService(HttpServletRequest req) throws AxisFault, MissingResourceException
    {
        CFComponentSkeleton cfcObject = null;
        try
        {
            cfcObject = getCFCObject(req);
        }
        catch (Throwable throwable)
        {
            // Wraps the cause as a component invocation error before it reaches the AxisFault.
            CFCInvocationException ex = CFComponentSkeleton.__createCFCInvocationException(throwable);
            throw new AxisFault(RB.getString(this, "CFCHandler.skeletonError"), ex);
        }
        // Each deployment uses a new deployer, initialised with the shared configuration context
        // before the file data uses it.
        CFCDeployer deployer = new CFCDeployer();
        deployer.init(configContext);
        DeploymentFileData data = new CFDeploymentFileData(deployer, cfcObject, req);
        data.deploy();
    }

    /**
     * Method used for creating an instance of SkeletonClass associated with
     * CFC
     * 
     * @param req
     *            HttpServletRequest instance
     * @return java cfc object (skeleton of passed cfc).
     */
    private CFComponentSkeleton getCFCObject(HttpServletRequest req) throws Throwable
    {
        // Uses the full servlet path, unlike undeployServiceIfModified, which trims the last four
        // characters.
        String path = Utils.getServletPath(req);
        NeoPageContext pageContext = (NeoPageContext) req
                .getAttribute("coldfusion.runtime.NeoPageContext");
        return SkeletonClassLoader.newInstance(path, pageContext);
    }
}
