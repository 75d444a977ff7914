/*
 * Writes to the java.util.logging logger named wfc. Warnings carry only the throwable's toString;
 * errors carry its whole stack trace through Debug.
 */
package wfc.service.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 日志. */
public class Log {
	private static final Logger logger = Logger.getLogger("wfc");

	public static void warn(Throwable t) {
		logger.log(Level.WARNING, t.toString());
	}

	public static void error(Throwable t) {
		logger.log(Level.SEVERE, Debug.show(t));
	}
}
