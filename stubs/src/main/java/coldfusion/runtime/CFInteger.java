// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class CFInteger extends CFNumber {
	public CFInteger(int value, String text) {
		super(value, text);
	}

	// Axis 1 describes a simple type by its "value" property: this gives the schema type its base.
	public int getValue() {
		return (Integer) unwrap();
	}
}
