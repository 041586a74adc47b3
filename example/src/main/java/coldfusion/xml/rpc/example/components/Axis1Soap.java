package coldfusion.xml.rpc.example.components;

import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.CFComponentSkeleton;

import org.w3c.dom.Node;

/** Axis1Soap.cfc (Axis 1): the SOAP functions a published method calls. */
public class Axis1Soap extends CFComponentSkeleton
{
	public boolean isSOAPRequest()
	{
		return Echo.soap()._isSOAPRequest();
	}

	/** The request envelope, as text. */
	public String soapRequest() throws Exception
	{
		return Echo.text(Echo.soap()._getSOAPRequest().getFirstNode());
	}

	/** A request header, as text or as XML ("" when missing). */
	public String requestHeader(String namespace, String name, boolean asXML) throws Exception
	{
		Object value = Echo.soap().getSOAPRequestHeader(namespace, name, asXML);
		return value instanceof Node ? Echo.text((Node) value) : String.valueOf(value);
	}

	/** Answers with two response headers: a text one that must be understood and an XML one. */
	public String withHeaders(String text)
	{
		Echo.soap().addSOAPResponseHeader("urn:example", "note", text, true);
		Object xml = XmlProcessor.parse("<ex:info xmlns:ex=\"urn:example\"><ex:text>" + text + "</ex:text></ex:info>", false);
		Echo.soap().addSOAPResponseHeader("urn:example", "info", new XmlNodeList((Node) xml, true), false);
		return text;
	}
}
