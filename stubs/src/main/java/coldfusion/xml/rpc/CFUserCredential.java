// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

public class CFUserCredential {
	private final String username, password, authtype, domain, workstation;

	public CFUserCredential(String username, String password, String authtype, String domain, String workstation) {
		this.username = username;
		this.password = password;
		this.authtype = authtype;
		this.domain = domain;
		this.workstation = workstation;
	}

	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getAuthtype() { return authtype; }
	public String getDomain() { return domain; }
	public String getWorkstation() { return workstation; }
}
