// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

// A number that keeps the text it was read from.
public abstract class CFNumber {
	private final Number value;
	private final String text;

	protected CFNumber(Number value, String text) {
		this.value = value;
		this.text = text;
	}

	public Object unwrap() {
		return value;
	}

	public String toString() {
		return text;
	}
}
