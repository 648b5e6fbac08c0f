package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.Locale;

public class DWMathUtil {

	/**
	 * The share of part in total with two decimals, e.g. 1 of 4 gives 25.00%; 0.00% when total is
	 * 0.
	 */
	public static String caculatePercentage(int part, int total) {
		if (total == 0) {
			return "0.00%";
		}
		// Locale.ROOT keeps the decimal point as '.' whatever the default locale. For example, 1
		// of 3 gives "33.33%".
		return String.format(Locale.ROOT, "%.2f%%", part * 100.0 / total);
	}
}
