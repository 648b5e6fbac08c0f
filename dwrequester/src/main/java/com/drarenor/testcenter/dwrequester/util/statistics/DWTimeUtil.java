package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.regex.Pattern;

public class DWTimeUtil {
	private static final Pattern TIME_OF_DAY = Pattern.compile("\\d{2}:\\d{2}:\\d{2}([.,]\\d{1,3})?");

	/**
	 * The time of day a log line starts with: its second space separated token, such as
	 * 10:00:01.250 (or 10:00:01,250); "" when the line has none.
	 */
	public static String getTimeString(String line) {
		// The first token is the date, so a log line such as "2024-05-01 10:00:01.250 INFO ..."
		// yields its time as parts[1].
		String[] parts = line.split(" ");
		if (parts.length > 1 && TIME_OF_DAY.matcher(parts[1]).matches()) {
			return parts[1];
		}
		return "";
	}

	/**
	 * Milliseconds from the start time of day to the end time of day.
	 */
	public static int caculateSpendingTime(String startTime, String endTime) {
		// Both values are times of day only, so the result is negative when endTime falls earlier
		// in the day than startTime.
		return toMillseconds(endTime) - toMillseconds(startTime);
	}

	private static int toMillseconds(String time) {
		// Splits on ":", "." or ",", so both 10:00:01.250 and 10:00:01,250 parse, and parts[3]
		// holds any fraction.
		String[] parts = time.split("[:.,]");
		int millseconds = (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2])) * 1000;
		if (parts.length > 3) {
			// The fraction is right-padded to three digits: ".5" gives 500 ms, ".25" gives 250 ms,
			// ".123" gives 123 ms.
			millseconds += Integer.parseInt((parts[3] + "00").substring(0, 3));
		}
		return millseconds;
	}

	/**
	 * HH:mm:ss.SSS, e.g. 3723456 gives 01:02:03.456.
	 */
	public static String formatMillsecondsStyleStandard(int millseconds) {
		return String.format("%02d:%02d:%02d.%03d", millseconds / 3600000, millseconds / 60000 % 60, millseconds / 1000 % 60,
				millseconds % 1000);
	}

	/**
	 * In the words of the analyzer's duration, e.g. 3723456 gives 1 時 2 分 3.456秒.
	 */
	public static String formatMillsecondsStyleChinese(int millseconds) {
		return String.format("%d 時 %d 分 %d.%03d秒", millseconds / 3600000, millseconds / 60000 % 60, millseconds / 1000 % 60,
				millseconds % 1000);
	}
}
