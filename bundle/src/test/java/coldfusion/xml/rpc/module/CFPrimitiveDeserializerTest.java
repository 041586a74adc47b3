/*
 * Tests that CFPrimitiveDeserializer.makeValue builds ColdFusion wrapper values that keep the text
 * they came from: booleans, numbers of the requested class, and null for a class it does not
 * handle.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.CFNumber;

import org.apache.axis.Constants;
import org.junit.jupiter.api.Test;

class CFPrimitiveDeserializerTest {

	/**
	 * The XML type is xsd:string in every case; only the Java class varies.
	 */
	private static Object make(Class<?> type, String text) throws Exception {
		return new CFPrimitiveDeserializer(type, Constants.XSD_STRING).makeValue(text);
	}

	@Test
	void booleansKeepTheirTextAndOnlyTrueIsTrue() throws Exception {
		CFBoolean upper = (CFBoolean) make(CFBoolean.class, "TRUE");
		assertTrue(upper.value);
		assertEquals("TRUE", upper.toString());
		// "1" gives false even though XML Schema allows it as a boolean true.
		assertFalse(((CFBoolean) make(CFBoolean.class, "1")).value);
	}

	@Test
	void numbersKeepTheirTextOtherTypesYieldNull() throws Exception {
		CFNumber i = (CFNumber) make(CFInteger.class, "007");
		assertInstanceOf(CFInteger.class, i);
		assertEquals(7, i.unwrap());
		// toString gives back 007 rather than 7, so the wrapper keeps its source text.
		assertEquals("007", i.toString());
		CFNumber l = (CFNumber) make(CFLong.class, "9000000000");
		assertInstanceOf(CFLong.class, l);
		assertEquals(9000000000L, l.unwrap());
		CFNumber d = (CFNumber) make(CFDouble.class, "1.50");
		assertInstanceOf(CFDouble.class, d);
		assertEquals(1.5d, d.unwrap());
		assertEquals("1.50", d.toString());
		// Text that is not a number throws NumberFormatException instead of giving null.
		assertThrows(NumberFormatException.class, () -> make(CFInteger.class, "seven"));
		assertNull(make(String.class, "text"));
	}
}
