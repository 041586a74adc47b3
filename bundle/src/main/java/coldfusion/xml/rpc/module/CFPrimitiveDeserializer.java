/*
 * Turns the text of an XML simple value into one of four CF runtime wrappers, choosing by the Java
 * type given at construction; Axis's SimpleDeserializer calls makeValue with the element text.
 */
package coldfusion.xml.rpc.module;

import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;

import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.SimpleDeserializer;

public class CFPrimitiveDeserializer extends SimpleDeserializer {

	public CFPrimitiveDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}
	
	/**
	 * Each wrapper keeps both the parsed value and the original text, so "42" for CFInteger gives
	 * Integer 42 plus "42". Malformed numbers throw NumberFormatException, and any other type
	 * yields null.
	 */
	public Object makeValue(String value) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (javaType == CFBoolean.class) {
			return new CFBoolean(value, Boolean.valueOf(value));
		} else if (javaType == CFInteger.class) {
			return new CFInteger(Integer.valueOf(value), value);
		} else if (javaType == CFLong.class) {
			return new CFLong(Long.valueOf(value), value);
		} else if (javaType == CFDouble.class) {
			return new CFDouble(Double.valueOf(value), value);
		} else {
			return null;
		}
	}
}
