/*
 * Builds an Axis SOAP service on the fly for a request whose real path ends in ".cfc", and
 * installs it on the message context with a CFCProvider as its handler. It loads a skeleton class
 * for the component and chooses document/literal-wrapped or rpc/encoded from the component's style
 * metadata, or else from the application's wssettings. It then registers bean and CF primitive
 * type mappings under the chosen encoding and copies the WSDL file, query helper classes and
 * per-function return QNames into the service. The options set here ("cfcProxy", "className",
 * "cfcExtraClasses") are what CFCProvider reads later; generateWSDL simply reruns the same setup.
 */
package coldfusion.xml.rpc.module;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.NeoPageContext;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.InvalidWSDLStyleException;
import coldfusion.xml.rpc.QueryBean;
import coldfusion.xml.rpc.SkeletonClassLoader;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.transport.http.HTTPConstants;

public class CFCHandler extends BasicHandler {

    private static final Class[] cfPrimitives = {CFBoolean.class, CFInteger.class, CFLong.class, CFDouble.class};

    public void invoke(MessageContext msgContext) throws AxisFault {
        String realpath = msgContext.getStrProp("realpath");
        // Without a real path, and likewise for any path not ending in ".cfc", the message context
        // is left without a service set here.
        if (realpath == null) {
            return;
        }
        if (realpath.endsWith(".cfc")) {
            HttpServletRequest request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "CFCHandler.deployingCFC", request.getRequestURL().toString()));
            // The page context comes from a request attribute set elsewhere and is passed to the
            // skeleton loader as it is.
            NeoPageContext pageContext = (NeoPageContext) request.getAttribute("coldfusion.runtime.NeoPageContext");
            String path = Utils.getServletPath(request);
            CFComponentSkeleton skel;
            try {
                skel = SkeletonClassLoader.newInstance(path, pageContext, msgContext);
            } catch (Throwable throwable) {
                CFCInvocationException ex = CFComponentSkeleton.__createCFCInvocationException(throwable);
                throw new AxisFault(RB.getString(this, "CFCHandler.skeletonError"), ex);
            }
            // Later class lookups go through the loader that defined the skeleton, so the
            // generated classes can be resolved.
            msgContext.setClassLoader(skel.getClass().getClassLoader());
            Handler cfc = new CFCProvider();
            SOAPService service = new SOAPService(cfc);
            boolean document = false;
            AttributeCollection metadata = (AttributeCollection) skel.__getTemplateProxy().getMetadata();
            Object o = metadata.get("style");
            // The component's own style wins; the application's wssettings style is consulted only
            // when the component has none. A value that is not a String leaves the service in rpc
            // mode.
            if (null == o) {
                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
                if (appScope != null) {
                    Map appSettings = appScope.getApplicationSettingsMap();
                    if (appSettings != null) {
                        Map wssettings = (Map) appSettings.get("wssettings");
                        if (null != wssettings) {
                            o = wssettings.get("style");
                        }
                    }
                }
            }
            if (o instanceof String) {
                String style = (String) o;
                // The check is case-insensitive: "Document" selects document style, "RPC" stays
                // rpc, and something like "wrapped" throws InvalidWSDLStyleException.
                validateStyleAttribute(style, request);
                if (style.equalsIgnoreCase("document")) {
                    document = true;
                }
            }
            if (document) {
                service.setUse(Use.LITERAL);
                service.setStyle(Style.WRAPPED);
                // The encoding style must be set before the type mapping lookup below, because
                // that lookup is keyed by the context's encoding style (empty for literal, SOAP
                // encoding for rpc).
                msgContext.setEncodingStyle("");
            } else {
                service.setUse(Use.ENCODED);
                service.setStyle(Style.RPC);
                msgContext.setEncodingStyle(Constants.URI_DEFAULT_SOAP_ENC);
            }
            ServiceDesc serviceDescription = service.getServiceDescription();
            TypeMappingRegistry typeMappingRegistry = msgContext.getTypeMappingRegistry();
            // Registrations below go into the mapping for the chosen encoding, so document and rpc
            // services get separate mappings.
            TypeMapping tm = typeMappingRegistry.getOrMakeTypeMapping(msgContext.getEncodingStyle());
            Class clazz;
            QName qn;
            if (document) {
                clazz = DocumentQueryBean.class;
                qn = new QName("http://rpc.xml.coldfusion", "DocumentQueryBean");
            } else {
                clazz = QueryBean.class;
                qn = new QName("http://rpc.xml.coldfusion", "QueryBean");
            }

            tm.register(clazz, qn, BaseSerializerFactory.createFactory(BeanSerializerFactory.class, clazz, qn), BaseDeserializerFactory.createFactory(BeanDeserializerFactory.class, clazz, qn));
            for (Class cls : cfPrimitives) {
                qn = new QName("http://rpc.xml.coldfusion", cls.getSimpleName());
                tm.register(cls, qn, BaseSerializerFactory.createFactory(CFPrimitiveSerializerFactory.class, cls, qn), BaseDeserializerFactory.createFactory(CFPrimitiveDeserializerFactory.class, cls, qn));
            }
            serviceDescription.setTypeMappingRegistry(typeMappingRegistry);
            serviceDescription.setTypeMapping(tm);

            o = metadata.get("wsdlfile");
            if (o instanceof String) {
                String filename = (String) o;
                File wsdl = new File(filename);
                // A name that does not exist as given is resolved against the .cfc's directory;
                // for example, realpath /app/svc/Foo.cfc with wsdlfile "Foo.wsdl" gives
                // /app/svc/Foo.wsdl. The resolved path is not checked again.
                if (!wsdl.exists()) {
                    String dir = new File(realpath).getParent();
                    filename = dir + File.separator + filename;
                }
                serviceDescription.setWSDLFile(filename);
            }
            // CFCProvider reads these options: "cfcProxy" is returned as the service object,
            // "className" seeds the default WSDL namespace, and "*" exposes every method.
            service.setOption("className", skel.getClass().getName());
            service.setOption("cfcProxy", skel);
            service.setOption("methodName", "*");
            // When the skeleton reports that it needs query support, the query bean and Map are
            // declared as extra classes so the WSDL emitter writes types for them.
            if (skel.__needQuery()) {
                Class[] extra;
                if(document){
                    extra = new Class[]{DocumentQueryBean.class, Map.class};
                }else{
                    extra = new Class[]{QueryBean.class, Map.class};
                }
                service.setOption("cfcExtraClasses", extra);
            }
            Object[] methods = (Object[]) metadata.get("functions");
            // The null check in the loop guard covers a component with no functions. Only
            // non-empty return QNames are stored, as properties keyed by function name.
            for (int i = 0; methods != null && i < methods.length; ++i) {
                Map method = (Map) methods[i];
                String functionName = (String) method.get("name");
                String returnQName = (String) method.get("returnQName");
                if (returnQName != null && !"".equals(returnQName)) {
                    serviceDescription.setProperty(functionName, returnQName);
                }
            }
            msgContext.setService(service);
            // The service is placed on the context before the provider is initialized.
            cfc.init();
        }
    }

    private void validateStyleAttribute(String style, HttpServletRequest request) {
        // A null style passes; only non-null values other than document or rpc are rejected.
        if (null != style && !(style.equalsIgnoreCase("document") || style.equalsIgnoreCase("rpc"))) {
            throw new InvalidWSDLStyleException(style, Utils.getServletPath(request),"rpc, document");
         }
    }

    public void generateWSDL(MessageContext msgContext) throws AxisFault {
        // Performs only the service setup; emitting the WSDL document is left to the provider's
        // own generateWSDL.
        invoke(msgContext);
    }
}
