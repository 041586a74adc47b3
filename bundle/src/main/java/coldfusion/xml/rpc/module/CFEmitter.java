package coldfusion.xml.rpc.module;

import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.utils.CLOptionDescriptor;
import org.apache.axis.utils.CLUtil;
import org.apache.axis.wsdl.WSDL2Java;
import org.apache.axis.wsdl.gen.WSDL2;
import org.apache.axis.wsdl.toJava.Emitter;

/**
 * Axis 1 WSDL2Java without its command line: the switches it accepts are applied to its emitter,
 * and the caller runs that emitter itself.
 */
public class CFEmitter extends WSDL2Java {
	// WSDL2Java's own table (the static "options" seen here) hides the full one WSDL2 keeps, so
	// the options common to every WSDL2 tool are taken from a plain WSDL2.
	private static final CLOptionDescriptor[] ALL_OPTIONS = concat(new WSDL2() {
		CLOptionDescriptor[] common() {
			return options;
		}
	}.common(), options);

	private static CLOptionDescriptor[] concat(CLOptionDescriptor[] a, CLOptionDescriptor[] b) {
		CLOptionDescriptor[] all = new CLOptionDescriptor[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public Emitter getEmitter() {
		return (Emitter) getParser();
	}

	/**
	 * Applies WSDL2Java switches (e.g. "-a", "-p", "com.x", "--noWrapped") to the emitter. An
	 * unknown or malformed switch, a WSDL location, or "-h" throws IllegalArgumentException.
	 * Option combinations are not validated here.
	 */
	public void processArgs(String[] args) {
		CLArgsParser argsParser = new CLArgsParser(args, ALL_OPTIONS);
		if (argsParser.getErrorString() != null) {
			throw new IllegalArgumentException(argsParser.getErrorString());
		}
		List opts = argsParser.getArguments();
		for (int i = 0; i < opts.size(); i++) {
			CLOption option = (CLOption) opts.get(i);
			if (option.getId() == CLOption.TEXT_ARGUMENT) {
				throw new IllegalArgumentException("Unexpected argument " + option.getArgument());
			}
			parseOption(option);
		}
	}

	/**
	 * WSDL2Java prints its usage and exits the JVM here; within a server the switch is rejected
	 * instead.
	 */
	protected void printUsage() {
		throw new IllegalArgumentException(CLUtil.describeOptions(ALL_OPTIONS).toString());
	}
}
