/*
 * Turns a throwable's full stack trace, causes included, into a string by printing it into a
 * StringWriter.
 */
package wfc.service.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 调试信息. */
public class Debug {
	/** 异常的堆栈信息 */
	public static String show(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
