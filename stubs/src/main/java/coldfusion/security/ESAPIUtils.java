// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.security;

public class ESAPIUtils {
	public static String encodeForHTML(String s, boolean unused) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#x27;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
