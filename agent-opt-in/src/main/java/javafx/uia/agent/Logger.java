/*
 * Prints prefixed debug messages to standard error when the uia.log system property is true.
 */
package javafx.uia.agent;

import java.util.function.Supplier;

/**
 * Easy logging.
 */
public class Logger {

	private static boolean LOG;

	static {
		LOG = Boolean.getBoolean("uia.log");
	}

	/**
	 * The message supplier is only called when logging is enabled.
	 */
	public static void debug(Class<?> source, Supplier<String> msg) {
		if (LOG)
			System.err.println("UIAPlatform.agent: " + msg.get());
	}
}
