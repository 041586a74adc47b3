// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

public class CFDouble extends CFNumber {
	public CFDouble(double value, String text) {
		super(value, text);
	}
}
