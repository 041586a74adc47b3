/*
 * Builds CFPrimitiveDeserializer instances for one Java and XML type pair; the base constructor
 * takes the XML type before the Java type.
 */
package coldfusion.xml.rpc.module;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class CFPrimitiveDeserializerFactory extends BaseDeserializerFactory {
    
	@SuppressWarnings("unchecked")
	public CFPrimitiveDeserializerFactory(Class javaType, QName xmlType) {
		super(CFPrimitiveDeserializer.class, xmlType, javaType);
	}
}
