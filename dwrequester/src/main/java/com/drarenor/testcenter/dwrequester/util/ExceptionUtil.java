/*
 * Turns a throwable's whole printed trace, causes included, into a string by printing into an
 * in-memory writer.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/**
	 * The stack trace as printStackTrace prints it.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}
}
