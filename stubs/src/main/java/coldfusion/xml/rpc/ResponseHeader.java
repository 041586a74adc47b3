// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

public class ResponseHeader {
	private final String headerNamespace, headerName;
	private final Object headerValue;
	private final boolean mustUnderstand;

	public ResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) {
		this.headerNamespace = headerNamespace;
		this.headerName = headerName;
		this.headerValue = headerValue;
		this.mustUnderstand = mustUnderstand;
	}

	public String getHeaderNamespace() { return headerNamespace; }
	public String getHeaderName() { return headerName; }
	public Object getHeaderValue() { return headerValue; }
	public boolean isMustUnderstand() { return mustUnderstand; }
}
