/*
 * Tests that CFEmitter passes Axis 1 WSDL2Java switches through to its emitter and rejects an
 * unknown switch or a stray argument.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.axis.wsdl.toJava.Emitter;
import org.junit.jupiter.api.Test;

class CFEmitterTest {

	@Test
	void switchesReachTheEmitter() {
		CFEmitter cfe = new CFEmitter();
		cfe.processArgs(new String[] { "-a", "-W", "-p", "com.x", "-Nurn:a=com.a", "-O", "30" });
		Emitter emitter = cfe.getEmitter();
		assertTrue(emitter.isAllWanted());
		assertTrue(emitter.isNowrap());
		assertEquals("com.x", emitter.getPackageName());
		assertEquals("com.a", emitter.getNamespaceMap().get("urn:a"));
		// The -O value is given in seconds and the emitter holds milliseconds, so 30 becomes
		// 30000.
		assertEquals(30000L, emitter.getTimeout());
	}

	@Test
	void unknownSwitchOrStrayArgumentThrows() {
		assertThrows(IllegalArgumentException.class, () -> new CFEmitter().processArgs(new String[] { "-Z" }));
		// A WSDL location is a text argument and is rejected just like an unknown switch.
		assertThrows(IllegalArgumentException.class, () -> new CFEmitter().processArgs(new String[] { "-a", "http://h/x.wsdl" }));
	}
}
