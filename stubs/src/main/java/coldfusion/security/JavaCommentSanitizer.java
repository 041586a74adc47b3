// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// Documentation text (wsdl:/xs:documentation, jaxb:javadoc) is copied into comments of the generated
// stub. A "*/" would end the comment, and javac reads a backslash-u (Unicode) escape even inside a
// comment, so escapes of '*' and '/' would end it too; both are broken apart.
public class JavaCommentSanitizer {
	private static final Pattern PAYLOAD = Pattern.compile("\\*/|\\\\u");

	public static int neutralizeJavaSourceInjection(Document doc) {
		int count = 0;
		for (String name : new String[] { "documentation", "javadoc" }) {
			NodeList l = doc.getElementsByTagNameNS("*", name);
			for (int i = 0; i < l.getLength(); i++) count += neutralize(l.item(i));
		}
		return count;
	}

	private static int neutralize(Node n) {
		int count = 0;
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Text) {
				Matcher m = PAYLOAD.matcher(c.getNodeValue());
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					count++;
					m.appendReplacement(sb, m.group().equals("*/") ? "* /" : "\\\\ u");
				}
				m.appendTail(sb);
				c.setNodeValue(sb.toString());
			} else {
				count += neutralize(c);
			}
		}
		return count;
	}
}
