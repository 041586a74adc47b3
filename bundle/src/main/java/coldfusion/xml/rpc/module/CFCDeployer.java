/*
 * Builds an Axis2 web service from a ready service object when a request arrives, using the CFC's
 * metadata and the application's web service settings. deploy takes the request and the object
 * from a CFDeploymentFileData and sets up a class loader that sees both the server and the CFC.
 * createAxisServiceUsingAnnogen turns the settings into service parameters and picks a schema
 * generator; createService then generates the schema, gives each operation a message receiver and
 * adds endpoints. Any failure is logged, and storeFaultyService records it in two shared maps held
 * by the AxisConfiguration. init must run before deploy, because every step reads configCtx.
 */
package coldfusion.xml.rpc.module;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.security.ESAPIUtils;
import coldfusion.util.RB;
import coldfusion.xml.rpc.ArrayDelegate;
import coldfusion.xml.rpc.DocumentDelegate;
import coldfusion.xml.rpc.InvalidWSDLStyleException;
import coldfusion.xml.rpc.QueryBean;
import coldfusion.xml.rpc.StructDelegate;
import coldfusion.xml.rpc.WebServiceUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.classloader.MultiParentClassLoader;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.deployment.DeploymentException;
import org.apache.axis2.deployment.POJODeployer;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;
import org.apache.axis2.deployment.util.PhasesInfo;
import org.apache.axis2.deployment.util.Utils;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.java2wsdl.DefaultSchemaGenerator;
import org.apache.axis2.description.java2wsdl.DocLitBareSchemaGenerator;
import org.apache.axis2.description.java2wsdl.SchemaGenerator;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.jsr181.JSR181Helper;
import org.apache.axis2.jsr181.WebMethodAnnotation;
import org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Replaces the inherited init and deploy. deploy works from a request and an existing service
 * object instead of reading a deployment file.
 */
public class CFCDeployer extends POJODeployer {
    /**
     * Set only by init. deploy, storeFaultyService and both service builders read the
     * AxisConfiguration through it.
     */
    private ConfigurationContext configCtx;

    @Override
    public void init(ConfigurationContext configCtx) {
        this.configCtx = configCtx;
    }

    @Override
    public void deploy(DeploymentFileData deploymentFileData) {
        // Saved so that the finally block can restore it. If no context loader was set, the
        // finally block skips the restore and the combined loader stays on the thread.
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        // The cast comes before the try block, so a plain DeploymentFileData throws
        // ClassCastException to the caller instead of being recorded as a faulty service.
        CFDeploymentFileData data = (CFDeploymentFileData) deploymentFileData;
        HttpServletRequest req = data.getReq();
        try 
        {
            // The name comes from the request URL. It is also the key for the error message that
            // storeFaultyService puts in the cfcFaults map.
            String serviceName = WebServiceUtil.getServiceName(req.getRequestURL().toString());

            Object serviceObject = data.getServiceObject();
            
            ClassLoader bootstrapClassloader = configCtx.getAxisConfiguration().getSystemClassLoader();
            ClassLoader skeletonClassLoader  = serviceObject.getClass().getClassLoader();
            // Axis2's system loader alone cannot see the CFC's class, and the CFC's loader alone
            // may not see Axis2 classes. The combined loader needs both parents.
            ClassLoader classLoader = getClassLoader(bootstrapClassloader, skeletonClassLoader );

            // The context loader is switched so that Axis2 and schema generation resolve classes
            // from both the server and the CFC's own loader. The finally block restores it.
            Thread.currentThread().setContextClassLoader(classLoader);
            String className = serviceObject.getClass().getName();
            CFLogs.WEBSERVICE_LOG.info(RB.getString(this,"CFCDeployer.deployingCFC",req.getRequestURL().toString()));
            // createAxisServiceUsingAnnogen calls get on this value without a null check. If the
            // attribute is missing, the failure reaches the catch block and the service is stored
            // as faulty.
            AttributeCollection metadata = (AttributeCollection)req.getAttribute ("cfcMetadata");
            
            //create the service with annogen
            AxisService axisService = createAxisServiceUsingAnnogen(className, classLoader,
                                                                    serviceObject, 
                                                                    serviceName, metadata, req);
            //finally add the service to the config
            configCtx.getAxisConfiguration().addService(axisService);
        } catch (Throwable t) 
        {
            // Catching Throwable means Errors are also logged and recorded. In that case the
            // service is never added to the configuration.
            CFLogs.WEBSERVICE_LOG.error(RB.getString(this,"CFCDeployer.faultyService",req.getRequestURL().toString()) , t);
            storeFaultyService(req, t);
        } finally 
        {
            if(threadClassLoader != null)
                Thread.currentThread().setContextClassLoader(threadClassLoader);
        }
    }

    /** Creates a class loader that delegates to both the bootstrap
     * class loader and the class loader of the service object.
     */
    private ClassLoader getClassLoader(final ClassLoader bootStrapClassLoader, 
                                       final ClassLoader skeletonClassLoader)throws DeploymentException {
        // With an empty URL list the new loader has no locations of its own and finds classes only
        // through its two parents.
        URL[] urllist = new URL[0];
        // Under a security manager, creating a class loader needs permission. doPrivileged makes
        // the check depend on this code's permissions and not on those of its callers.
        return (URLClassLoader) AccessController.doPrivileged(new PrivilegedAction() 
            {
              @Override
              public Object run() 
              {
                  return new MultiParentClassLoader(urllist,
                          new ClassLoader[]{bootStrapClassLoader, skeletonClassLoader});
              }
            });
    }

    //keeps information about faulty services (services with errors during deployment)
    private void storeFaultyService(HttpServletRequest req, Throwable t) {
        //store faulty service
        StringWriter errorWriter = new StringWriter();
        // The full stack trace is written to text, so the stored error keeps the whole cause chain
        // and not only the top message.
        PrintWriter printWriter = new PrintWriter(errorWriter);
        t.printStackTrace(printWriter);

        // This text is keyed by the full request URL. The shorter message below goes into
        // cfcFaults under the service name.
        String error = "Error:\n" + errorWriter.toString();
        //save the message here
        configCtx.getAxisConfiguration().getFaultyServices().put(req.getRequestURL().toString(), error);
        //save the exception info here
        Parameter cfcFaults = configCtx.getAxisConfiguration().getParameter("cfcFaults");
        // Double-checked creation under a class-wide lock, so concurrent failing deployments
        // create and register only one cfcFaults parameter.
        if (null == cfcFaults) {
          synchronized (CFCDeployer.class) {
              cfcFaults = configCtx.getAxisConfiguration().getParameter("cfcFaults");
              if (null == cfcFaults) {
                  cfcFaults = new Parameter();
                  cfcFaults.setName("cfcFaults");
                  // A ConcurrentHashMap is used because later puts happen outside the lock and may
                  // come from several threads.
                  cfcFaults.setValue(new ConcurrentHashMap<String, String>());
                  try {
                      configCtx.getAxisConfiguration().addParameter(cfcFaults);
                  } catch (AxisFault fault) {
                      //ignored
                  }
              }
          }
        }

        Map<String, String> cfcFaultMap = (Map<String, String>) cfcFaults.getValue();
        String message = t.getMessage();
        // The NeoException detail is appended with no separator. For example, message "Bad value"
        // and detail " in x" give "Bad value in x".
        if (t instanceof NeoException && ((NeoException)t).getDetail() != null) {
	        message += ((NeoException) t).getDetail();
        }
        try {
        	// The message is HTML-encoded before it is stored. If encoding throws, the unencoded
        	// message is kept.
        	message = ESAPIUtils.encodeForHTML(message, false);
        }
        catch(Exception e) {
        	//Do nothing
        }
        cfcFaultMap.put(WebServiceUtil.getServiceName(req.getRequestURL().toString()) , message);
    }

    //based on annogen
    private AxisService createAxisServiceUsingAnnogen(String className,
                        ClassLoader classLoader, Object serviceObject,
                        String serviceName, AttributeCollection metadata, HttpServletRequest req)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
                   ParserConfigurationException, SAXException, IOException, WSDLException {
	
        // Setting the MR for In only MEP
        HashMap<String, MessageReceiver> messageReceiverMap = new HashMap<String, MessageReceiver>();
        // Each operation is given a receiver from this map, looked up by its WSDL 2.0 message
        // exchange pattern URI. In-only calls use the stock RPC receiver.
        messageReceiverMap.put("http://www.w3.org/ns/wsdl/in-only", new RPCInOnlyMessageReceiver());
        // set rpc providers for the both in-in and in out

        CFRPCMessageReceiver receiver = new CFRPCMessageReceiver();
        // in-out and robust-in-only share a single CFRPCMessageReceiver instance.
        messageReceiverMap.put("http://www.w3.org/ns/wsdl/in-out", receiver);
        messageReceiverMap.put("http://www.w3.org/ns/wsdl/robust-in-only", receiver);

        AxisConfiguration axisConfiguration = configCtx.getAxisConfiguration();        
        // Starts empty. Utils.addExcludeMethods fills it with Axis2's default excluded method
        // names before the schema generator uses it.
        ArrayList<String> excludeOperations = new ArrayList<String>();
        final AxisService service = new AxisService();
        service.setParent(axisConfiguration);
        service.setName(serviceName);

        String includeCFTypes = null;
        String appLevelStyle = null;
        
        
        // Requires a current FusionContext on this thread. If the application has no scope,
        // settings or wssettings, the two values stay null.
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
        if(appScope != null) {
            Map appSettings = appScope.getApplicationSettingsMap();
            if(appSettings != null) {
        	Map wssettings = (Map)appSettings.get("wssettings");
        	if(null != wssettings){
        	    includeCFTypes = (String)wssettings.get("includeCFTypesInWsdl");
        	    appLevelStyle = (String)wssettings.get("style");
            }
        	
            }
        }
        
        // When the application does not set it, CF types are included by default.
        if(null == includeCFTypes){
            includeCFTypes = "true";
        }
        
        // A style on the component overrides the application-level style. Only when the component
        // gives none does the application value apply.
        String style = (String) metadata.get("style");
        if(null == style){
            style = appLevelStyle;
        }
        
        // Must run before the check below. Any non-null style other than document or wrapped (case
        // ignored) stops deployment here.
        validateStyleAttribute(style, req);
        
        // Only "document" changes anything: it selects the bare doc/literal generator further
        // down. "wrapped" and null keep the default generator.
        if(style!=null && style.equalsIgnoreCase("document")){
        	Parameter styleParameter = new Parameter("doclitBare","true"); 
        	service.addParameter(styleParameter);
        }
        
        String hint = (String)metadata.get("hint");
        // A hint made only of whitespace is ignored, so the service gets no documentation from it.
        if(null != hint && hint.trim().length() > 0){
            service.setDocumentation(hint);
        }
        

        //allow user to name endpoints as {SOAP11EndPoint=..., SOAP12EndPoint=...} or with one common name
        String portName = (String)metadata.get("serviceportname");
        if(null != portName && portName.trim().length() > 0) {
            // For example, "{SOAP11EndPoint=EP1, SOAP12EndPoint=EP2}" loses its first and last
            // characters and is split on commas. Each pair is split on "=" and trimmed.
            if(portName.startsWith("{")){
            	String[] portNameValuePairs = portName.substring(1,portName.length()-1).split(",");
            	for (String portNameValuePair : portNameValuePairs) {
        			String[] split = portNameValuePair.split("=");
        			// A pair without exactly one "=" is skipped, as is a key other than the two
        			// endpoint kinds. The parameter name is the key exactly as typed after
        			// trimming.
        			if(split.length == 2){
        			    String portType = split[0].trim();
        			    String portname = split[1].trim();
        			    if("SOAP11EndPoint".equalsIgnoreCase(portType) || "SOAP12EndPoint".equalsIgnoreCase(portType)){
        			        service.addParameter(new Parameter(portType, portname));
        			    }
        			}
        		}
            }
            else{
            	// Without braces, the whole string is used as one name for all endpoints.
            	service.addParameter(new Parameter("CommonEndPointName", portName));
            }
        }
 
        String bindingName = (String)metadata.get("bindingname");
        if(null != bindingName && bindingName.trim().length() > 0){
            //allow user to name bindings as {SOAP11BindingName=..., SOAP12BindingName=...} or with one common prefix
        	if(bindingName.startsWith("{")){
        		String[] bindingNameValuePairs = bindingName.substring(1,bindingName.length()-1).split(",");
            	for (String bindingNameValuePair : bindingNameValuePairs) {
        			String[] split = bindingNameValuePair.split("=");
        			if(split.length == 2){
        			    String  bindingType = split[0].trim();
        			    String bindingname =split[1].trim();
        			    // Unlike endpoints, binding keys are mapped to fixed parameter names
        			    // whatever their case. Pairs with other keys are dropped.
        			    if("SOAP11BindingName".equalsIgnoreCase(bindingType)){        			        
        			        service.addParameter(new Parameter("soap11BindingName", bindingname));
        			    }
        			    else if("SOAP12BindingName".equalsIgnoreCase(bindingType)){       			        
        			        service.addParameter(new Parameter("soap12BindingName", bindingname));
        			    }
        			}
        		}
        	}
        	else{
        		// The plain form is used as a prefix. For example, "Calc" gives
        		// "CalcSoap11Binding" and "CalcSoap12Binding".
        		service.addParameter(new Parameter("soap11BindingName", bindingName+"Soap11Binding"));
    	        service.addParameter(new Parameter("soap12BindingName", bindingName+"Soap12Binding"));
        	}       
        }

        String portTypeName = (String)metadata.get("porttypename");
        if(null != portTypeName && portTypeName.trim().length() > 0){
        	service.addParameter(new Parameter("PortTypeName", portTypeName));
        }
        
        String wsdlFilePath = (String)metadata.get("wsdlfile");
        if(null != wsdlFilePath && wsdlFilePath.trim().length() > 0){
        	// When a WSDL file is given, Axis2 is told to serve that WSDL. The parsed definition
        	// is attached as a parameter. Any parse or read failure propagates out and ends in
        	// deploy's catch block.
        	Parameter useOriginalWSDLParam = new Parameter("useOriginalwsdl","true"); 
        	service.addParameter(useOriginalWSDLParam);
        	
        	Parameter wsdlDefinition = new Parameter("wsdl4jDefinition", getWSDLDefinition(wsdlFilePath,req)); 
        	service.addParameter(wsdlDefinition);
        }
        
        StringBuffer cfcClassNames = new StringBuffer();
        // A blank value adds no extra types. Otherwise the text is converted with Cast._boolean.
        if(null != includeCFTypes && 0 != includeCFTypes.trim().length() && Cast._boolean(includeCFTypes)){
        	// The four delegate classes become one comma-separated list in "extraClass", so the
        	// schema also describes the CF struct, query, XML document and array types.
        	cfcClassNames.append(StructDelegate.class.getName());
        	cfcClassNames.append(",");
        	cfcClassNames.append(QueryBean.class.getName());
        	cfcClassNames.append(",");
        	cfcClassNames.append(DocumentDelegate.class.getName());
        	cfcClassNames.append(",");
        	cfcClassNames.append(ArrayDelegate.class.getName());
        }
        
        if(cfcClassNames.length() > 0){
            Parameter extraCFCsParam = new Parameter();
            extraCFCsParam.setName("extraClass");
            extraCFCsParam.setValue(cfcClassNames.toString());
            service.addParameter(extraCFCsParam);
        }
        
        // May be null. It goes to the schema generator unchanged.
        String namespace = (String) metadata.get("namespace");

        SchemaGenerator schemaGenerator;
        try {
        	//create schema generator depending on the style
        	Parameter generateBare = service.getParameter("doclitBare");
        	 // This reads the doclitBare parameter set from the style earlier, so that parameter
        	 // must be added before this point.
        	 if(generateBare != null && "true".equals(generateBare.getValue())){
        		 schemaGenerator = new DocLitBareSchemaGenerator(classLoader, className, namespace,
        				 "ns", service);        		 
        	 }
        	else {
        		 schemaGenerator = new DefaultSchemaGenerator(classLoader, className, namespace, "ns",
        				 service);
             }
            
            schemaGenerator.setElementFormDefault("qualified");
            Utils.addExcludeMethods(excludeOperations);
            schemaGenerator.setExcludeMethods(excludeOperations);
        } catch (Exception e) {
            // Any failure while building or configuring the generator is wrapped as an AxisFault.
            throw AxisFault.makeFault(e);
        }

        Parameter disableRestParam = new Parameter();
        disableRestParam.setName("disableREST");
        // Turns off REST access, so the service is reached only through its SOAP bindings.
        disableRestParam.setValue(true);
        service.addParameter(disableRestParam);
        // The target namespace is passed as null, so createService uses the schema's target
        // namespace.
        AxisService axisService =  createService(className, serviceName, axisConfiguration, messageReceiverMap,
                                  null, //targetNamespace
                                  classLoader, schemaGenerator, service);
        // The supplier is named by class name. The ready instance is stored next to it under
        // "serviceObject".
        axisService.addParameter("ServiceObjectSupplier", "coldfusion.xml.rpc.module.CFServiceObjectSupplier");
        axisService.addParameter("serviceObject", serviceObject);

        return axisService;
    }
    private AxisService createService (String implClass, String serviceName,
                                   AxisConfiguration axisConfiguration,
                                   Map<String,MessageReceiver> messageReceiverClassMap,
                                   String targetNamespace,
                                   ClassLoader loader,
                                   SchemaGenerator schemaGenerator, AxisService axisService) throws AxisFault {
       
        // The ServiceClass parameter gets both a string value and an equivalent OMElement.
        Parameter parameter = new Parameter("ServiceClass", implClass);
        OMElement paraElement = Utils.getParameter("ServiceClass", implClass, false);
        parameter.setParameterElement(paraElement);
        axisService.setUseDefaultChains(false);
       
        axisService.addParameter(parameter);
       
        // Sets the name again on the same service object that was already named during creation.
        axisService.setName(serviceName);
        axisService.setClassLoader(loader);
        //namespace
        NamespaceMap map = new NamespaceMap();
	       // Binds the ns1 and xs prefixes used in the generated schema.
	       map.put("ns1", "http://org.apache.axis2/xsd");
	       map.put("xs", "http://www.w3.org/2001/XMLSchema");
	       axisService.setNamespaceMap(map);
	       Utils.processBeanPropertyExclude(axisService);
        
        try {
            // The schema is generated here. The operation loop below uses each operation without a
            // null check, so it relies on this step having registered an AxisOperation for every
            // method that getMethods returns.
            axisService.addSchema(schemaGenerator.generateSchema());
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
        axisService.setSchemaTargetNamespace(schemaGenerator.getSchemaTargetNameSpace());
        axisService.setTypeTable(schemaGenerator.getTypeTable());

        if (targetNamespace == null) {
            targetNamespace = schemaGenerator.getSchemaTargetNameSpace();
        }

        // An empty namespace is skipped, which leaves the service's existing target namespace.
        if ((targetNamespace != null) && !"".equals(targetNamespace)) {
            axisService.setTargetNamespace(targetNamespace);
        }

        Method[] method = schemaGenerator.getMethods();
        PhasesInfo pinfo = axisConfiguration.getPhasesInfo();
        for (int i = 0; i < method.length; i++) {
            Method jmethod = method[i];
            String methodName = jmethod.getName();
            // A JSR-181 WebMethod annotation with an operationName replaces the Java method name.
            // For example, method add with operationName "Sum" is looked up as "Sum".
            WebMethodAnnotation methodAnnon =
                    JSR181Helper.INSTANCE.getWebMethodAnnotation(jmethod);
            if (methodAnnon != null) {
                String operationName = methodAnnon.getOperationName();
                if (operationName != null) {
                    methodName = operationName;
                }
            }

            AxisOperation operation = axisService.getOperation(new QName(methodName));
            // For example, an in-out operation gets the shared CFRPCMessageReceiver. A pattern
            // missing from the map falls back to the configuration's default receiver and logs an
            // error.
            String mep = operation.getMessageExchangePattern();
            MessageReceiver messageReceiver;
            if (messageReceiverClassMap != null) {
                if (messageReceiverClassMap.get(mep) != null) {
                    Object obj = messageReceiverClassMap.get(mep);
                    if (obj instanceof MessageReceiver) {
                        operation.setMessageReceiver((MessageReceiver) obj);
                    } else {
                        CFLogs.WEBSERVICE_LOG.error("Object is not an instance of MessageReceiver, thus, default MessageReceiver has been set");
                        messageReceiver =
                                axisConfiguration.getMessageReceiver(operation.getMessageExchangePattern());
                        operation.setMessageReceiver(messageReceiver);
                    }
                } else {
                    CFLogs.WEBSERVICE_LOG.error("Required MessageReceiver couldn't be found, thus, default MessageReceiver has been used");
                    messageReceiver = axisConfiguration.getMessageReceiver(operation.getMessageExchangePattern());
                    operation.setMessageReceiver(messageReceiver);
                }

            } else {
                CFLogs.WEBSERVICE_LOG.error("MessageRecevierClassMap couldn't be found, thus, default MessageReceiver has been used");
                messageReceiver = axisConfiguration.getMessageReceiver(operation.getMessageExchangePattern());
                operation.setMessageReceiver(messageReceiver);
            }
            // Phases are assigned before the operation is added back, so the operation is
            // registered with its handler chain already set.
            pinfo.setOperationPhases(operation);
            axisService.addOperation(operation);
        }
       
        //if the service does not have endpoint definition, add them in with default endpoint config
        String endpointName = axisService.getEndpointName();
        // Default endpoints are added only when no endpoint name was set. Without the parent
        // configuration nothing is added.
        if (endpointName == null || endpointName.length() == 0) {
            if (axisService.getAxisConfiguration() != null) {
            	Utils.addEndpointsToService(axisService,
                        axisService.getAxisConfiguration());
            }
        }
        return axisService;
}
    private Definition getWSDLDefinition(String wsdlFilePath, HttpServletRequest req) throws ParserConfigurationException, SAXException, IOException, WSDLException {
    	File wsdlFile = new File(wsdlFilePath);
    	// A path that exists as written, whether absolute or relative to the working directory, is
    	// used unchanged. Otherwise it is resolved against the folder of the requested CFC. For
    	// example, "svc.wsdl" requested via /app/calc.cfc becomes <real path of /app>/svc.wsdl.
    	if(!wsdlFile.exists()){
    		//resolve the path relative to the directory of the requested CFC
    		String realPath = FusionContext.getCurrent().getServletContext().getRealPath(coldfusion.util.Utils.getServletPath(req));
    		String dir = new File(realPath).getParent();
    		wsdlFile = new File(dir+File.separator+wsdlFilePath);
    	}
    	
        // The file is parsed into a DOM with the ParserUtils factory and read from that Document.
        // A missing file surfaces from parse as an exception.
        DocumentBuilderFactory factory = ParserUtils.createSecureDocumentBuilderFactory();
        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
    	Document wsdlDocument = documentBuilder.parse(wsdlFile);
    	
    	WSDLReader reader = ParserUtils.createSecureWSDLReader();
    	// The null context URI means references are resolved without a base location.
    	return  reader.readWSDL(null, wsdlDocument);
    }

    private void validateStyleAttribute(String style, HttpServletRequest request)
	{
		// A null style passes. Any other value must be document or wrapped, ignoring case, and the
		// exception names the requested CFC path and the allowed values.
		if((null != style) && !(style.equalsIgnoreCase("document") || style.equalsIgnoreCase("wrapped")))
			throw new InvalidWSDLStyleException(style, coldfusion.util.Utils.getServletPath(request), "document, wrapped");
	}
}
