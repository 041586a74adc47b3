// Replacement for Axis2's former org.apache.axis2.jsr181 helper (not in Axis2 1.8.2): reads @javax.jws.WebMethod.
package org.apache.axis2.jsr181;

import java.lang.reflect.Method;

import javax.jws.WebMethod;

public class JSR181Helper {
	public static final JSR181Helper INSTANCE = new JSR181Helper();

	/** The method's @WebMethod, or null; an empty operationName gives a null operation name. */
	public WebMethodAnnotation getWebMethodAnnotation(Method method) {
		WebMethod webMethod = method.getAnnotation(WebMethod.class);
		if (webMethod == null) {
			return null;
		}
		String name = webMethod.operationName();
		return new WebMethodAnnotation(name.length() == 0 ? null : name);
	}
}
