package coldfusion.xml.rpc.example.components;

import coldfusion.runtime.AttributeCollection;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.module.XmlRpcServiceImpl;

import org.apache.axis.MessageContext;
import org.w3c.dom.Node;

/** Axis1ConsumeProbe.cfc (Axis 1): what a consumer's call brings to the server and gets back, and a slow answer. */
public class Axis1ConsumeProbe extends CFComponentSkeleton
{
	public static final AttributeCollection __metadata = new AttributeCollection();
	static
	{
		__metadata.put("namespace", "urn:axis1consume");
	}

	/** The request's Authorization header, as Axis 1's servlet keeps it. */
	public String authorization()
	{
		return (String) MessageContext.getCurrentContext().getProperty("Authorization");
	}

	/** Answers with a text and an XML response header, neither mustUnderstand (an Axis 1 client refuses one it does not understand). */
	public String withHeaders(String text)
	{
		XmlRpcServiceImpl soap = (XmlRpcServiceImpl) ServiceFactory.getXmlRpcService();
		soap.addSOAPResponseHeader("urn:probe", "note", text, false);
		Object xml = XmlProcessor.parse("<p:info xmlns:p=\"urn:probe\"><p:text>" + text + "</p:text></p:info>", false);
		soap.addSOAPResponseHeader("urn:probe", "info", new XmlNodeList((Node) xml, true), false);
		return text;
	}

	public String slow(int millis) throws InterruptedException
	{
		Thread.sleep(millis);
		return "done";
	}
}
