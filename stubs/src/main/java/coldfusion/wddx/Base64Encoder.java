// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.wddx;

import java.util.Base64;

public class Base64Encoder {
	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
