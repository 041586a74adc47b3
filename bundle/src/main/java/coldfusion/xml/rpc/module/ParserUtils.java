package coldfusion.xml.rpc.module;

import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.axis2.wsdl.WSDLUtil;

/**
 * Parsers for WSDL documents that do not fetch external entities or DTDs.
 */
public class ParserUtils {

	/**
	 * Namespace aware. A DOCTYPE is still accepted, but external entities and external DTDs are
	 * never loaded.
	 */
	public static DocumentBuilderFactory createSecureDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(false);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		return factory;
	}

	/**
	 * A wsdl4j reader with the SOAP, SOAP 1.2, HTTP, MIME and schema extensions registered, that
	 * follows imports and prints nothing.
	 */
	public static WSDLReader createSecureWSDLReader() throws WSDLException {
		WSDLReader reader = WSDLUtil.newWSDLReaderWithPopulatedExtensionRegistry();
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("javax.wsdl.importDocuments", true);
		return reader;
	}

	/**
	 * Transformers from this factory load no external DTD or stylesheet.
	 */
	public static TransformerFactory createSecureTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
			throw new IllegalStateException(e);
		}
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return factory;
	}
}
