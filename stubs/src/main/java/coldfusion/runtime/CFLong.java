// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class CFLong extends CFNumber {
	public CFLong(long value, String text) {
		super(value, text);
	}
}
