package coldfusion.xml.rpc.module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAllAxisServicesBuilder;
import org.apache.axis2.util.CommandLineOption;
import org.apache.axis2.util.CommandLineOptionConstants;
import org.apache.axis2.util.CommandLineOptionParser;
import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.apache.axis2.wsdl.codegen.CodeGenerationEngine;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.apache.axis2.wsdl.i18n.CodegenMessages;
import org.w3c.dom.Document;

/**
 * Axis2 WSDL2Java code generation from a WSDL that has already been fetched and checked: the
 * services are built from that Document, never by fetching the "-uri" location again. The URI
 * only gives the base against which relative imports resolve.
 */
public class CFCodeGenerationEngine {
	private final CodeGenConfiguration configuration = new CodeGenConfiguration();

	public CFCodeGenerationEngine(CommandLineOptionParser parser, Document wsdlDocument) throws CodeGenerationException {
		Map options = parser.getAllOptions();
		CFCodegenConfigLoader.loadConfig(configuration, options);
		// ADB fills in and keeps a type mapper that is already set, so this one names the
		// generated parameters.
		configuration.setTypeMapper(new CFJavaTypeMapper());

		String uri = ((CommandLineOption) options.get(CommandLineOptionConstants.WSDL2JavaConstants.WSDL_LOCATION_URI_OPTION)).getOptionValue();
		int lastSlashIndex = uri.lastIndexOf('/');
		String baseURI = lastSlashIndex == -1 ? null : uri.substring(0, lastSlashIndex + 1);
		try {
			if (CommandLineOptionConstants.WSDL2JavaConstants.WSDL_VERSION_2.equals(configuration.getWSDLVersion())) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ParserUtils.createSecureTransformerFactory().newTransformer().transform(new DOMSource(wsdlDocument), new StreamResult(out));
				WSDL20ToAllAxisServicesBuilder builder = new WSDL20ToAllAxisServicesBuilder(new ByteArrayInputStream(out.toByteArray()));
				builder.setBaseUri(baseURI);
				builder.setCodegen(true);
				builder.setAllPorts(configuration.isAllPorts());
				configuration.setAxisServices(builder.populateAllServices());
			} else {
				WSDLReader reader = ParserUtils.createSecureWSDLReader();
				Definition definition = reader.readWSDL(baseURI, wsdlDocument);
				// The builders change a definition with imports, so the one kept for writing the
				// WSDL out is read separately.
				configuration.setWsdlDefinition(definition.getImports().isEmpty() ? definition : reader.readWSDL(baseURI, wsdlDocument));
				if (configuration.getServiceName() != null) {
					QName serviceQName = new QName(definition.getTargetNamespace(), configuration.getServiceName());
					WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(definition, serviceQName, configuration.getPortName(),
							configuration.isAllPorts());
					builder.setCodegen(true);
					configuration.addAxisService(builder.populateService());
				} else {
					WSDL11ToAllAxisServicesBuilder builder = new WSDL11ToAllAxisServicesBuilder(definition, configuration.getPortName());
					builder.setCodegen(true);
					builder.setAllPorts(configuration.isAllPorts());
					configuration.setAxisServices(builder.populateAllServices());
				}
			}
			configuration.setBaseURI(baseURI);
		} catch (Exception e) {
			throw new CodeGenerationException(CodegenMessages.getMessage("engine.wsdlParsingException"), e);
		}
	}

	public CodeGenConfiguration getConfiguration() {
		return configuration;
	}

	public void generate() throws CodeGenerationException {
		new CodeGenerationEngine(configuration).generate();
	}
}
