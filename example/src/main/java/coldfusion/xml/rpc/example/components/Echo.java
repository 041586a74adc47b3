package coldfusion.xml.rpc.example.components;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** ws/Echo.cfc: a few methods, a one-way one, and the SOAP functions a published method calls. */
public class Echo extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("hint", "Echoes what it is sent.");
		// Its own namespace, so that a stub generated from its WSDL does not share this class's package.
		__metadata.put("namespace", "http://example.org/echo");
	}

	private static volatile String lastNote;

	public String echo(String text)
	{
		return text;
	}

	public int add(int a, int b)
	{
		return a + b;
	}

	/** One-way: returns nothing. */
	public void note(String text)
	{
		lastNote = text;
	}

	public String lastNote()
	{
		return lastNote;
	}

	/** True when this skeleton holds the current request's page context. */
	public boolean hasPageContext()
	{
		return pageContext != null && pageContext == FusionContext.getCurrent().pageContext;
	}

	public boolean isSOAPRequest()
	{
		return soap()._isSOAPRequest2();
	}

	/** The request envelope, as text. */
	public String soapRequest() throws Exception
	{
		return text(soap()._getSOAPRequest2().getFirstNode());
	}

	/** A request header, as text or as XML. */
	public String requestHeader(String namespace, String name, boolean asXML) throws Exception
	{
		Object value = soap().getSOAPRequestHeader2(namespace, name, asXML);
		return asXML ? text(((XmlNodeList) value).getFirstNode()) : (String) value;
	}

	/** Answers with two response headers: a text one that must be understood and an XML one. */
	public String withHeaders(String text)
	{
		soap().addSOAPResponseHeader2("urn:example", "note", text, true);
		Object xml = XmlProcessor.parse("<ex:info xmlns:ex=\"urn:example\"><ex:text>" + text + "</ex:text></ex:info>", false);
		soap().addSOAPResponseHeader2("urn:example", "info", new XmlNodeList((Node) xml, true), false);
		return text;
	}

	static XmlRpcServiceImpl soap()
	{
		return (XmlRpcServiceImpl) ServiceFactory.getXmlRpcService();
	}

	static String text(Node node) throws Exception
	{
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
