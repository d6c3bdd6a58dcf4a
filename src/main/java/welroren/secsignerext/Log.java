package welroren.secsignerext;

/**
 * Writes log messages to standard error.
 */
public class Log {

	public static void info(String message) {
		System.err.println("INFO: " + message);
	}

	public static void warn(String message) {
		System.err.println("WARN: " + message);
	}

	public static void debug(String message) {
		System.err.println("DEBUG: " + message);
	}

	public static void error(Throwable t) {
		System.err.println("ERROR: " + t);
	}

	/**
	 * Logs the exception with its stack trace.
	 * @param t
	 */
	public static void logException(Throwable t) {
		System.err.print("ERROR: ");
		t.printStackTrace();
	}
}
