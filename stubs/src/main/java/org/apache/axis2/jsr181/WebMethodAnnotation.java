// Replacement for Axis2's former org.apache.axis2.jsr181 helper (not in Axis2 1.8.2): a @WebMethod's operation name.
package org.apache.axis2.jsr181;

public class WebMethodAnnotation {
	private final String operationName;

	public WebMethodAnnotation(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}
}
