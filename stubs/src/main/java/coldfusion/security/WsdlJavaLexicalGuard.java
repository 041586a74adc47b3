// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Attribute values of a WSDL (names, namespaces, locations, enumeration and default values, pattern
// facets) end up in Java string literals and comments of the generated stub. A value that could end
// one is a violation: "*/", a line break, a double quote or a backslash. Quotes and backslashes in
// xs:pattern values are allowed under ALLOW_QUOTE_AND_BACKSLASH (a generator that escapes them).
public class WsdlJavaLexicalGuard {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public enum PatternFacetPolicy {
		ALLOW_QUOTE_AND_BACKSLASH, REJECT_QUOTE_AND_BACKSLASH
	}

	public static class Violation {
		private final String location;
		private final String reason;

		Violation(String location, String reason) {
			this.location = location;
			this.reason = reason;
		}

		public String getLocation() {
			return location;
		}

		public String getReason() {
			return reason;
		}
	}

	public static Violation findViolation(Document doc, PatternFacetPolicy policy) {
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			boolean pattern = policy == PatternFacetPolicy.ALLOW_QUOTE_AND_BACKSLASH && XSD.equals(e.getNamespaceURI())
					&& "pattern".equals(e.getLocalName());
			NamedNodeMap attrs = e.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node a = attrs.item(j);
				String reason = reason(a.getNodeValue(), pattern && "value".equals(a.getNodeName()));
				if (reason != null) return new Violation(path(e) + "/@" + a.getNodeName(), reason);
			}
		}
		return null;
	}

	public static Violation findViolation(String value) {
		String reason = reason(value, false);
		return reason == null ? null : new Violation("value", reason);
	}

	private static String reason(String v, boolean quoteAndBackslashAllowed) {
		if (v.contains("*/")) return "Java comment terminator \"*/\"";
		if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) return "line break";
		if (!quoteAndBackslashAllowed && v.indexOf('"') >= 0) return "double quote";
		if (!quoteAndBackslashAllowed && v.indexOf('\\') >= 0) return "backslash";
		return null;
	}

	private static String path(Node n) {
		StringBuilder sb = new StringBuilder();
		for (; n instanceof Element; n = n.getParentNode()) sb.insert(0, "/" + n.getNodeName());
		return sb.toString();
	}
}
