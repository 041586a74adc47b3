/*
 * Tests CFJavaTypeMapper's parameter names: a named part becomes a Java name, while a null or
 * empty name takes a numbered param name.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class CFJavaTypeMapperTest {

	@Test
	void namedParametersKeepTheirJavaNameUnnamedOnesCountAndWrap() {
		CFJavaTypeMapper mapper = new CFJavaTypeMapper();
		assertEquals("param0", mapper.getParameterName(null));
		assertEquals("myParam", mapper.getParameterName(new QName("urn:x", "my-param")));
		assertEquals("myParam", mapper.getParameterName(new QName("urn:x", "my-param")));
		assertEquals("param1", mapper.getParameterName(new QName("urn:x", "")));
		// Named parameters do not advance the counter; it runs from param0 to param999, then
		// starts again at param0.
		for (int i = 2; i < 1000; i++) {
			assertEquals("param" + i, mapper.getParameterName(null));
		}
		assertEquals("param0", mapper.getParameterName(null));
	}
}
