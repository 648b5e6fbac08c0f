package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calls of one hour, with its twelve five-minute slots "00", "05", ... "55" in order.
 */
public class DWHourInvocationData extends DWInvocationData {
	/**
	 * The insertion order keeps the slots from "00" to "55". Callers must look up the same
	 * two-digit keys, e.g. minute 37 gives "35".
	 */
	public Map<String, DWInvocationData> fiveMinsInfo = new LinkedHashMap<String, DWInvocationData>();

	public DWHourInvocationData() {
		for (int minute = 0; minute < 60; minute += 5) {
			// All twelve slots are created here, so looking up a valid slot key never returns
			// null.
			fiveMinsInfo.put(String.format("%02d", minute), new DWInvocationData());
		}
	}
}
