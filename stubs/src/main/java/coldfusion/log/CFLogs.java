// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.log;

// Logs go to System.err; debug messages are off.
public class CFLogs {
	public static final Logger WEBSERVICE_LOG = new Logger("webservice");
	public static final Logger SECURITY_LOG = new Logger("security");
	public static final Logger SERVER_LOG = new Logger("server");

	public static class Logger {
		private final String name;

		Logger(String name) {
			this.name = name;
		}

		public boolean isLoggingEnabled() {
			return true;
		}

		public boolean isDebugEnabled() {
			return false;
		}

		public void debug(Object msg) {
			if (isDebugEnabled()) log("DEBUG", msg, null);
		}

		public void info(Object msg) {
			log("INFO", msg, null);
		}

		public void info(Object msg, Throwable t) {
			log("INFO", msg, t);
		}

		public void warn(Object msg) {
			log("WARN", msg, null);
		}

		public void warn(Object msg, Throwable t) {
			log("WARN", msg, t);
		}

		public void error(Object msg) {
			log("ERROR", msg, null);
		}

		public void error(Object msg, Throwable t) {
			log("ERROR", msg, t);
		}

		private void log(String level, Object msg, Throwable t) {
			System.err.println("[" + level + "] " + name + ": " + msg);
			if (t != null) t.printStackTrace();
			else if (msg instanceof Throwable) ((Throwable) msg).printStackTrace();
		}
	}
}
