// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

import java.io.Serializable;
import java.util.Locale;

// A case-insensitive name.
public final class Key implements Serializable {
	private final String name;

	private Key(String name) {
		this.name = name;
	}

	public static Key getInstance(String name) {
		return new Key(name);
	}

	public boolean equals(Object o) {
		return o instanceof Key && ((Key) o).name.equalsIgnoreCase(name);
	}

	public int hashCode() {
		return name.toLowerCase(Locale.ROOT).hashCode();
	}

	public String toString() {
		return name;
	}
}
