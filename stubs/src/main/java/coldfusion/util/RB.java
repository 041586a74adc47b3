// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

// Message keys stay keys: the text is the key followed by its arguments.
public class RB {
	public static String getString(Object owner, String key, Object... args) {
		StringBuilder sb = new StringBuilder(key);
		for (Object a : args) sb.append(' ').append(a);
		return sb.toString();
	}
}
