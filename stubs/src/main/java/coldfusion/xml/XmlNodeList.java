// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

// An XML value: a list holding a document or an element.
public class XmlNodeList extends ArrayList<Node> {
	public XmlNodeList(Node node, boolean unused) {
		add(node);
	}

	public Node getFirstNode() {
		return isEmpty() ? null : get(0);
	}
}
