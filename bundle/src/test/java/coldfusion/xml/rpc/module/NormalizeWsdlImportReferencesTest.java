/*
 * Tests that normalizeWsdlImportReferences rewrites backslash and drive-letter import locations in
 * a WSDL document against a base URI. Each case fills the five locations of one template,
 * normalizes it, and reads the locations back in document order, so each result position matches
 * its argument.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class NormalizeWsdlImportReferencesTest {

	// wsdl:import@location, xsd:import/include/redefine@schemaLocation, then an import of another namespace.
	private static final String WSDL = "<w:definitions xmlns:w='http://schemas.xmlsoap.org/wsdl/'"
			+ " xmlns:s='http://www.w3.org/2001/XMLSchema' xmlns:o='urn:other'>"
			+ "<w:import location='%s'/><w:types><s:schema><s:import schemaLocation='%s'/>"
			+ "<s:include schemaLocation='%s'/><s:redefine schemaLocation='%s'/></s:schema></w:types>"
			+ "<o:import location='%s'/></w:definitions>";

	/**
	 * Collects each element's location or schemaLocation in document order; the template has
	 * exactly one per import element, so n ends at the number of locations.
	 */
	private static String[] normalize(String baseUri, String... locations) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
				String.format(WSDL, (Object[]) locations).getBytes(StandardCharsets.UTF_8)));
		XmlRpcServiceImpl.normalizeWsdlImportReferences(doc, baseUri);
		NodeList all = doc.getElementsByTagName("*");
		String[] result = new String[locations.length];
		for (int i = 0, n = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("location")) result[n++] = e.getAttribute("location");
			else if (e.hasAttribute("schemaLocation")) result[n++] = e.getAttribute("schemaLocation");
		}
		return result;
	}

	@Test
	void backslashLocationsResolveAgainstAnHttpBase() throws Exception {
		String base = "http://h/ws/root.wsdl";
		// Relative backslash paths resolve against the folder of the http base, with .. stepping
		// up one level; the import in another namespace is left alone.
		assertArrayEquals(new String[] { "http://h/ws/sub/a.wsdl", "http://h/ws/xsd/t.xsd", "http://h/inc.xsd",
				"http://h/ws/r/r.xsd", "o\\b.xsd" },
				normalize(base, "sub\\a.wsdl", "xsd\\t.xsd", "..\\inc.xsd", "r\\r.xsd", "o\\b.xsd"));
		// Forward-slash paths, drive paths, a backslashed URL and an empty value all stay as
		// written under an http base.
		assertArrayEquals(new String[] { "x/t.wsdl", "D:\\s\\t.xsd", "http:\\\\h\\t.xsd", "", "o\\b.xsd" },
				normalize(base, "x/t.wsdl", "D:\\s\\t.xsd", "http:\\\\h\\t.xsd", "", "o\\b.xsd"));
		// With no base, nothing is rewritten.
		assertArrayEquals(new String[] { "sub\\a.wsdl", "x\\t.xsd", "y\\i.xsd", "z\\r.xsd", "o\\b.xsd" },
				normalize(null, "sub\\a.wsdl", "x\\t.xsd", "y\\i.xsd", "z\\r.xsd", "o\\b.xsd"));
	}

	@Test
	void windowsBaseAndDrivePathsBecomeFileUris() throws Exception {
		// A Windows base turns relative backslash paths into file URIs under its folder and drive
		// paths into file URIs of their own; i.xsd, with no backslash, stays.
		assertArrayEquals(new String[] { "file:///C:/wsdl/xsd/t.xsd", "file:///D:/s/t.xsd", "i.xsd",
				"file:///C:/wsdl/r/r.xsd", "o\\b.xsd" },
				normalize("C:\\wsdl\\a.wsdl", "xsd\\t.xsd", "D:\\s\\t.xsd", "i.xsd", "r\\r.xsd", "o\\b.xsd"));
		// A base ending in a backslash is taken as the folder itself.
		assertEquals("file:///C:/dir/x/t.xsd", normalize("C:\\dir\\", "x\\t.xsd", "", "", "", "")[0]);
		// Under a file: base a drive path still becomes a file URI, unlike under an http base.
		assertEquals("file:///D:/s/t.xsd", normalize("file:/srv/root.wsdl", "", "D:\\s\\t.xsd", "", "", "")[1]);
	}
}
