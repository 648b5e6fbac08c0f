package com.drarenor.testcenter.dwrequester.util;

import java.util.Map;

public class DWParamMapUtil {

	/**
	 * A number, or a numeric text such as "2" or "2.0" (Gson reads JSON numbers as 2.0), as int;
	 * a missing or null value gives 0.
	 */
	public static int getIntValue(Map<String, Object> params, String key) {
		Object value = params.get(key);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// A non-numeric text throws NumberFormatException; fractions are truncated toward zero,
		// e.g. "2.9" gives 2.
		return Double.valueOf(value.toString().trim()).intValue();
	}

	public static Object get(Map<String, Object> params, String key) {
		return params.get(key);
	}
}
