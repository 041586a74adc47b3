/*
 * Writes a CF wrapper value as the text of an XML simple value by calling its toString.
 * CFPrimitiveSerializerFactory builds instances, and CFPrimitiveHandler registers them with Axis.
 */
package coldfusion.xml.rpc.module;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.SimpleSerializer;

public class CFPrimitiveSerializer extends SimpleSerializer {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public CFPrimitiveSerializer(Class javaType, QName name) {
		super(javaType, name);
	}
	
    public String getValueAsString(Object value, SerializationContext context) {
        return value.toString();
    }
}
