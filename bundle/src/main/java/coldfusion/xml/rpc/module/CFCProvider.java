/*
 * Axis RPC provider that dispatches calls to the single skeleton instance CFCHandler stored under
 * the "cfcProxy" option, instead of creating an object from a class name. invoke converts failures
 * other than AxisFault into an AxisFault carrying a CFCInvocationException, and releases the
 * skeleton whether or not the call succeeds. generateWSDL configures an Axis Emitter from the
 * service's options, style, use and type mappings plus the component metadata, then stores the
 * emitted DOM under the "WSDL" context property.
 */
package coldfusion.xml.rpc.module;

import coldfusion.runtime.AttributeCollection;
import coldfusion.util.RB;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFComponentSkeleton;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.wsdl.fromJava.Emitter;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.w3c.dom.Document;

public class CFCProvider extends RPCProvider {

    protected Object makeNewServiceObject(MessageContext msgContext,
                                          String clsName)
            throws Exception {
        // The class name is ignored; every call gets the same skeleton object.
        return msgContext.getService().getOption("cfcProxy");
    }

    protected Class getServiceClass(String clsName,
                                    SOAPService service,
                                    MessageContext msgContext)
            throws AxisFault {
        // Method lookup is done against the generated skeleton class, not a class resolved from
        // clsName.
        return msgContext.getService().getOption("cfcProxy").getClass();
    }

    @Override
    public void invoke(MessageContext msgContext) throws AxisFault {
        try {
            super.invoke(msgContext);
        } catch (Throwable t) {
            CFCInvocationException ex;
            if (t instanceof CFCInvocationException) {
                ex = (CFCInvocationException) t;
            } else if (t instanceof AxisFault) {
                throw (AxisFault) t;
            } else {
                ex = CFComponentSkeleton.__createCFCInvocationException(t);
            }
            throw new AxisFault(RB.getString(this, "CFCProvider.invokeError"), ex);
        } finally {
            CFComponentSkeleton skel = (CFComponentSkeleton) msgContext.getService().getOption("cfcProxy");
            if (skel != null) {
                skel.__release();
            }
        }
    }


    public void generateWSDL(MessageContext msgContext) throws AxisFault {
        HttpServletRequest request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        try {
            SOAPService service = msgContext.getService();
            Emitter emitter = new Emitter();
            CFComponentSkeleton skel = (CFComponentSkeleton) service.getOption("cfcProxy");
            emitter.setCls(skel.getClass());
            TypeMappingRegistry typeMappingRegistry = msgContext.getTypeMappingRegistry();
            // The mapping is looked up by the service use's encoding, which matches the encoding
            // CFCHandler registered its bean and primitive types under.
            TypeMapping tm = (TypeMapping) typeMappingRegistry.getTypeMapping(service.getUse().getEncoding());
            emitter.setTypeMapping(tm);
            emitter.setDefaultTypeMapping((TypeMapping) typeMappingRegistry.getDefaultTypeMapping());
            AttributeCollection metadata = (AttributeCollection) skel.__getTemplateProxy().getMetadata();
            // A namespace attribute in the metadata overrides the namespace derived from the
            // "className" option.
            if (metadata.get("namespace") != null) {
                emitter.setIntfNamespace((String) metadata.get("namespace"));
            } else {
                String classname = (String) service.getOption("className");
                emitter.setIntfNamespace(Namespaces.makeNamespace(classname));
            }
            // Inherited methods are searched, with the search stopping at the skeleton base class.
            emitter.setStopClasses("coldfusion.xml.rpc.CFComponentSkeleton");
            emitter.setUseInheritedMethods(true);
            // The "serviceaddress" metadata wins; otherwise the WSDL points at the URL of the
            // current request.
            if (metadata.get("serviceaddress") != null) {
                emitter.setLocationUrl((String) metadata.get("serviceaddress"));
            } else {
                emitter.setLocationUrl(request.getRequestURL().toString());
            }
            // This is null when the handler found no query support was needed.
            Class[] complex = (Class[]) service.getOption("cfcExtraClasses");
            emitter.setExtraClasses(complex);
            if (metadata.get("hint") != null) {
                emitter.setDescription((String) metadata.get("hint"));
            }
            if (metadata.get("displayname") != null) {
                emitter.setServiceElementName((String) metadata.get("displayname"));
            }
            if (metadata.get("serviceportname") != null) {
                emitter.setServicePortName((String) metadata.get("serviceportname"));
            }
            if (metadata.get("porttypename") != null) {
                emitter.setPortTypeName((String) metadata.get("porttypename"));
            }
            if (metadata.get("bindingname") != null) {
                emitter.setBindingName((String) metadata.get("bindingname"));
            }
            emitter.setStyle(service.getStyle());
            emitter.setUse(service.getUse());
            emitter.setVersionMessage("WSDL created by ColdFusion");
            // MODE_ALL emits the interface and the implementation in one document. Any exception
            // raised during setup or emission is turned into an AxisFault by makeFault.
            Document doc = emitter.emit(Emitter.MODE_ALL);
            msgContext.setProperty("WSDL", doc);
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

}
