// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import java.math.BigDecimal;

public class Cast {
	public static String _String(Object o) {
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
		}
		return String.valueOf(o);
	}

	public static int _int(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof Boolean) return ((Boolean) o).booleanValue() ? 1 : 0;
		return new BigDecimal(String.valueOf(o).trim()).intValue();
	}

	public static int _int(Object o, boolean unused) {
		return _int(o);
	}

	public static boolean _boolean(Object o) {
		if (o instanceof Boolean) return ((Boolean) o).booleanValue();
		if (o instanceof CFBoolean) return ((CFBoolean) o).value;
		if (o instanceof Number) return ((Number) o).doubleValue() != 0;
		String s = String.valueOf(o).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) return false;
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			throw new BooleanConversionException(s);
		}
	}

	public static class BooleanConversionException extends ExpressionException {
		public BooleanConversionException(String value) {
			super(value);
		}
	}
}
