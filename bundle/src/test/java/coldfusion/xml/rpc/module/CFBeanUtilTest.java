package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMComment;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMProcessingInstruction;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class CFBeanUtilTest {

	private final OMFactory fac = OMAbstractFactory.getOMFactory();

	@Test
	void domTreeBecomesOmFromTheRootElement() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(("<!--outside--><root xmlns='urn:x' a='1'>"
				+ "<c>t<!--k--><?pi dat?><![CDATA[dropped]]>v</c><d>u</d></root>").getBytes(StandardCharsets.UTF_8)));
		OMElement root = CFBeanUtil.convertDOMtoOM(fac, doc);
		assertEquals("root", root.getLocalName());
		assertEquals("urn:x", root.getNamespace().getNamespaceURI());
		assertEquals("1", root.getAttributeValue(new QName("a")));
		assertNull(root.getParent());
		Iterator<OMElement> children = root.getChildElements();
		OMElement c = children.next();
		assertEquals("c", c.getLocalName());
		assertEquals("urn:x", c.getNamespace().getNamespaceURI());
		assertEquals("tv", c.getText());
		OMNode comment = c.getFirstOMChild().getNextOMSibling();
		assertEquals("k", ((OMComment) comment).getValue());
		OMProcessingInstruction pi = (OMProcessingInstruction) comment.getNextOMSibling();
		assertEquals("pi", pi.getTarget());
		assertEquals("dat", pi.getValue());
		assertEquals("u", children.next().getText());
		assertFalse(children.hasNext());
	}

	@Test
	void nullAndOmDocumentsNeedNoConversion() {
		assertNull(CFBeanUtil.convertDOMtoOM(fac, null));
		OMDocument doc = fac.createOMDocument();
		OMElement root = fac.createOMElement("r", null, doc);
		assertSame(root, CFBeanUtil.convertDOMtoOM(fac, doc));
	}
}
