/*
 * Tests that convertDOMtoOM turns a parsed DOM Document into an Axiom element tree that starts at
 * the document element, keeping names, namespaces, attributes, comments and processing
 * instructions. It also covers null input, an input that is already an OM document, and a very
 * wide tree. Documents are parsed namespace aware by a plain JAXP builder.
 */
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

	/**
	 * Namespace awareness is needed so that DOM getNamespaceURI on reparsed elements gives the
	 * declared URIs instead of null.
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void domTreeBecomesOmFromTheRootElement() throws Exception {
		// The comment before root lies outside the document element and must not show up; inside c
		// the expected text is "tv", so the CDATA content does not count toward it.
		Document doc = parse("<!--outside--><root xmlns='urn:x' a='1'>"
				+ "<c>t<!--k--><?pi dat?><![CDATA[dropped]]>v</c><d>u</d></root>");
		OMElement root = CFBeanUtil.convertDOMtoOM(fac, doc);
		assertEquals("root", root.getLocalName());
		assertEquals("urn:x", root.getNamespace().getNamespaceURI());
		assertEquals("1", root.getAttributeValue(new QName("a")));
		// A null parent shows the converted root stands alone, not attached to an OM document.
		assertNull(root.getParent());
		Iterator<OMElement> children = root.getChildElements();
		OMElement c = children.next();
		assertEquals("c", c.getLocalName());
		assertEquals("urn:x", c.getNamespace().getNamespaceURI());
		assertEquals("tv", c.getText());
		// The first child of c is the text t, so its next sibling is the comment, then the
		// processing instruction.
		OMNode comment = c.getFirstOMChild().getNextOMSibling();
		assertEquals("k", ((OMComment) comment).getValue());
		OMProcessingInstruction pi = (OMProcessingInstruction) comment.getNextOMSibling();
		assertEquals("pi", pi.getTarget());
		assertEquals("dat", pi.getValue());
		assertEquals("u", children.next().getText());
		assertFalse(children.hasNext());
	}

	@Test
	void prefixedNamesAndNamespaceDeclarationsSurviveTheRoundTrip() throws Exception {
		// The attribute b holds a prefixed value, which must come through as plain unchanged text.
		OMElement root = CFBeanUtil.convertDOMtoOM(fac, parse("<p:root xmlns:p='urn:p' xmlns:q='urn:q' q:a='1' b='q:v'><p:c/></p:root>"));
		assertEquals("root", root.getLocalName());
		assertEquals("q:v", root.getAttributeValue(new QName("b")));
		// Serializing with toString and parsing again checks that prefixes and namespace
		// declarations reach the output.
		org.w3c.dom.Element back = parse(root.toString()).getDocumentElement();
		assertEquals("p:root", back.getTagName());
		assertEquals("urn:p", back.getNamespaceURI());
		assertEquals("1", back.getAttributeNS("urn:q", "a"));
		assertEquals("urn:q", back.lookupNamespaceURI("q"));
		assertEquals("urn:p", back.getFirstChild().getNamespaceURI());
	}

	@Test
	void manySiblingsAreConverted() throws Exception {
		// Fifty thousand sibling elements under one root are converted and counted one by one.
		Document doc = parse("<a>" + "<b>x</b>".repeat(50000) + "</a>");
		OMElement root = CFBeanUtil.convertDOMtoOM(fac, doc);
		int n = 0;
		for (Iterator<OMElement> it = root.getChildElements(); it.hasNext(); it.next())
			n++;
		assertEquals(50000, n);
	}

	@Test
	void nullAndOmDocumentsNeedNoConversion() {
		// Null gives null, and an OMDocument is not copied: its own document element comes back as
		// the same object.
		assertNull(CFBeanUtil.convertDOMtoOM(fac, null));
		OMDocument doc = fac.createOMDocument();
		OMElement root = fac.createOMElement("r", null, doc);
		assertSame(root, CFBeanUtil.convertDOMtoOM(fac, doc));
	}
}
