// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class CFBoolean {
	public boolean value;
	private final String text;

	public CFBoolean(String text, boolean value) {
		this.text = text;
		this.value = value;
	}

	public String toString() {
		return text;
	}
}
