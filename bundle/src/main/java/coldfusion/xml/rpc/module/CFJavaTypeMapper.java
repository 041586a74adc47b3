/*
 * Parameter naming that converts XML local names to Java identifiers and records them, while
 * unnamed parameters get generated names.
 */
package coldfusion.xml.rpc.module;

import javax.xml.namespace.QName;

import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.wsdl.databinding.JavaTypeMapper;

public class CFJavaTypeMapper extends JavaTypeMapper{

    @Override
    public String getParameterName(QName qname) {
        if (counter == UPPER_PARAM_LIMIT) {
            counter = 0;
        }
        // A null or empty name yields "param0", "param1" and so on, with the counter wrapping to 0
        // at the limit; named parameters leave the counter unchanged.
        if (qname == null || qname.getLocalPart().length() == 0) {
            return "param" + counter++;
        } else {
            String paramName = JavaUtils.xmlNameToJavaIdentifier(qname.getLocalPart());
            parameterNameList.add(paramName);
            return paramName;
        }
    }

}
