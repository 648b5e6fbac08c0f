package com.drarenor.testcenter.dwrequester.metadata.util;

public class StringUtil {

	/**
	 * True for null or a value whose text is empty.
	 */
	public static boolean isEmpty(Object value) {
		// Whitespace counts as content, so a value of " " is not empty.
		return value == null || value.toString().isEmpty();
	}
}
