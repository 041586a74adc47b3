/*
 * Builds CFPrimitiveSerializer instances for one Java and XML type pair; the base constructor
 * expects the XML type before the Java type.
 */
package coldfusion.xml.rpc.module;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class CFPrimitiveSerializerFactory extends BaseSerializerFactory {

	@SuppressWarnings("unchecked")
	public CFPrimitiveSerializerFactory(Class javaType, QName xmlType) {
		super(CFPrimitiveSerializer.class, xmlType, javaType);
	}
}
