// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import org.w3c.dom.Document;

/** An XML document as a bean (a schema type of published components). */
public class DocumentDelegate {
	private Document document;

	public Document getDocument() { return document; }
	public void setDocument(Document document) { this.document = document; }
}
