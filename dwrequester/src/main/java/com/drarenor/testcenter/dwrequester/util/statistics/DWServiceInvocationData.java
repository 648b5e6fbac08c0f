package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.Map;
import java.util.TreeMap;

/**
 * The calls of one service, with its hourly time line and where its slowest success started.
 */
public class DWServiceInvocationData extends DWInvocationData {
	/**
	 * The TreeMap keeps hours in ascending order. The chart sheets lay out their hour columns in
	 * this order.
	 */
	public Map<Integer, DWHourInvocationData> timeLine = new TreeMap<Integer, DWHourInvocationData>();
	private String slowestTimeInfo;

	/**
	 * Counts the call and, when it is the slowest success so far, keeps its start time and line.
	 */
	public void count(int spendingTime, boolean exception, boolean noResponse, String startTime, int startLineNumber) {
		// This test comes before count(), because count() updates exeTimeSlowestSuccess and a
		// later test could never be greater. On a tie, the earlier call stays the slowest.
		boolean slowest = !exception && !noResponse && (exeSuccessCount == 0 || spendingTime > exeTimeSlowestSuccess);
		count(spendingTime, exception, noResponse);
		if (slowest) {
			slowestTimeInfo = startTime + " (line " + startLineNumber + ")";
		}
	}

	public String getSlowestTimeInfo() {
		return slowestTimeInfo;
	}
}
