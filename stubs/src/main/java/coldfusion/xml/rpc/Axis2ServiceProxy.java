// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.util.SoftPool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.axis2.client.Stub;

/**
 * The proxy of an Axis2 (ADB) stub: uses the "2" stub helpers, builds a request bean from the
 * arguments when the operation takes one and returns the get_return() of a response bean.
 */
public class Axis2ServiceProxy extends ServiceProxy {
	private SoftPool pool;

	public Axis2ServiceProxy(Stub stub, Object paramInfo, SoftPool pool) {
		super(stub, (Method[]) paramInfo);
		this.pool = pool;
	}

	/** After its first call the stub goes back to its port's pool (once). */
	public Object invoke(String operation, Object[] args) throws Exception {
		try {
			return super.invoke(operation, args);
		} finally {
			if (pool != null) {
				pool.checkIn(stub);
				pool = null;
			}
		}
	}

	protected String helperSuffix() {
		return "2";
	}

	/** A bean parameter gets the arguments in its properties' declaration order (ADB fields "localX", setters "setX"). */
	protected Object[] params(Method m, Object[] args) throws Exception {
		Class[] types = m.getParameterTypes();
		if (types.length != 1 || types[0].isPrimitive() || types[0].isArray() || types[0].isInterface() || types[0].getName().startsWith("java")
				|| (args.length == 1 && (args[0] == null || types[0].isInstance(args[0])))) {
			return super.params(m, args);
		}
		Object bean = types[0].getDeclaredConstructor().newInstance();
		int i = 0;
		for (Field f : types[0].getDeclaredFields()) {
			String name = f.getName();
			if (i < args.length && !Modifier.isStatic(f.getModifiers()) && name.startsWith("local") && !name.endsWith("Tracker")) {
				Method setter = find(types[0].getMethods(), "set" + name.substring(5), 1);
				setter.invoke(bean, convert(args[i++], setter.getParameterTypes()[0]));
			}
		}
		return new Object[] { bean };
	}

	protected Object result(Object result) throws Exception {
		Method get = result == null ? null : find(result.getClass().getMethods(), "get_return", 0);
		return get == null ? result : get.invoke(result);
	}
}
