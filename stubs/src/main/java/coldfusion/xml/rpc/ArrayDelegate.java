// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

/** An array as a bean (a schema type of published components). */
public class ArrayDelegate {
	private Object[] array;

	public Object[] getArray() { return array; }
	public void setArray(Object[] array) { this.array = array; }
}
