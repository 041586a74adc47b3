/*
 * Axis handler that, on each message, registers serializer and deserializer factories for the four
 * CF wrapper types in the type mapping for that message's encoding style. With these mappings,
 * such values travel as simple XML values. The factories and qualified names are built once in the
 * static block and shared by every handler instance. invoke only reads them, so it does no setup
 * of its own.
 */
package coldfusion.xml.rpc.module;

import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.handlers.BasicHandler;

public class CFPrimitiveHandler extends BasicHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * The same order drives both the static setup and the registration loop in invoke.
	 */
	private static final Class<?>[] cfPrimitives = {CFBoolean.class, CFInteger.class, CFLong.class, CFDouble.class};
    private static final Map<Class<?>, CFPrimitiveMapping> mappings = new HashMap<Class<?>, CFPrimitiveMapping>();

    static {
    	for (Class<?> cls: cfPrimitives) {
    		// Each type is named by its simple class name in one fixed namespace, so CFInteger
    		// gets the local name CFInteger.
    		QName qn = new QName("http://rpc.xml.coldfusion", cls.getSimpleName());
    		mappings.put(cls, new CFPrimitiveMapping(
        			BaseSerializerFactory.createFactory(CFPrimitiveSerializerFactory.class, cls, qn),
        			BaseDeserializerFactory.createFactory(CFPrimitiveDeserializerFactory.class, cls, qn),
        			qn));
    	}
    }
    	
    @Override
	public void invoke(MessageContext msgContext) throws AxisFault {
        TypeMappingRegistry typeMappingRegistry = msgContext.getTypeMappingRegistry();
        // The type mapping is created for this encoding style if none exists yet. Because invoke
        // runs for every message, the four registrations are repeated each time.
        TypeMapping tm = typeMappingRegistry.getOrMakeTypeMapping(msgContext.getEncodingStyle());
        for (Class<?> cls: cfPrimitives) {
        	CFPrimitiveMapping mapping = mappings.get(cls);
        	// The QName must match the one the factories were built with, which is why the mapping
        	// keeps them together.
        	tm.register(cls, mapping.qn, mapping.serializer, mapping.deserializer);
        }
 	}
		
		
    /**
     * Holds the prebuilt factory pair and qualified name for one wrapper type.
     */
    private static class CFPrimitiveMapping {
    	SerializerFactory serializer;
    	DeserializerFactory deserializer;
    	QName qn;
    	
    	public CFPrimitiveMapping(SerializerFactory serializer, DeserializerFactory deserializer, QName qn) {
    		this.serializer = serializer;
    		this.deserializer = deserializer;
    		this.qn = qn;
    	}
    }
    

}
