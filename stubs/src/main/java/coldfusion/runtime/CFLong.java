// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class CFLong extends CFNumber {
	public CFLong(long value, String text) {
		super(value, text);
	}

	// Axis 1 describes a simple type by its "value" property: this gives the schema type its base.
	public long getValue() {
		return (Long) unwrap();
	}
}
