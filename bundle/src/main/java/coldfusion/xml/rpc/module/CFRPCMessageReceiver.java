/*
 * Runs the normal Axis2 RPC call, then copies any response headers held in the shared
 * ResponseHeaders instance into the outgoing envelope's SOAP header. XML node values are added as
 * whole elements. Other values become text header blocks with the header's name and mustUnderstand
 * flag. The instance's destroy is called in a finally block after every call, even when adding a
 * header fails.
 */
package coldfusion.xml.rpc.module;

import coldfusion.runtime.SOAPFunc;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ResponseHeader;
import coldfusion.xml.rpc.ResponseHeaders;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CFRPCMessageReceiver extends RPCMessageReceiver {
	
	@Override
	public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
		// The service runs first, so the outgoing envelope exists before headers are added.
		super.invokeBusinessLogic(inMessage, outMessage);
		ResponseHeaders instance = ResponseHeaders.getInstance();
		try {
			List<ResponseHeader> responseHeaders = instance.getResponseHeaders();
			if (null != responseHeaders && responseHeaders.size() > 0) {
				SOAPEnvelope envelope = outMessage.getEnvelope();
				SOAPHeader header = envelope.getHeader();
				for (ResponseHeader responseHeader: responseHeaders) {
					// Reuses a namespace already declared on the header for this URI, otherwise
					// declares it with an empty prefix.
					OMNamespace namespace = header.findNamespace(responseHeader.getHeaderNamespace(), null);
					if (null == namespace)
						namespace = header.declareNamespace(responseHeader.getHeaderNamespace(), "");
						
					Object headerValue = responseHeader.getHeaderValue();
					
					if (headerValue instanceof XmlNodeList) {
						Node n = ((XmlNodeList)headerValue).getFirstNode();
						// Only the first node is used. A document is swapped for its root element,
						// and any other non-element node fails with XmlNotAnElementException.
						if (n instanceof Document)
							n = ((Document)n).getDocumentElement();
						if (n instanceof Element) {
							Element e = (Element)n;
							OMElement om = XMLUtils.toOM(e);
							header.addChild(om);
						} else {
							throw new SOAPFunc.XmlNotAnElementException();
						}
					} else {
						SOAPHeaderBlock headerBlock = header.addHeaderBlock(responseHeader.getHeaderName(), namespace);
						// String.valueOf turns a null value into the text "null".
						headerBlock.setText(String.valueOf(headerValue));
						headerBlock.setMustUnderstand(responseHeader.isMustUnderstand());
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the not-an-element case, is rethrown as UnknownErrorException
			// carrying the original exception's toString.
			throw new SOAPFunc.UnknownErrorException(e.toString());
		} finally {
			instance.destroy();
		}
	}
}
