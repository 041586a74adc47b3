// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

public class Constants {
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
