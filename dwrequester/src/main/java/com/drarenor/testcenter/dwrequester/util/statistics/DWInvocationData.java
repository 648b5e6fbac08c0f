package com.drarenor.testcenter.dwrequester.util.statistics;

/**
 * Call counters: every call counts in total; successes and exceptions also count their spending
 * time, fastest and slowest (0 until a call of that kind is counted).
 */
public class DWInvocationData {
	/**
	 * total is the sum of the successes, the exceptions and the calls without response.
	 */
	public int total;
	public int exeSuccessCount;
	public int exeTimeTotalSucess;
	public int exeTimeFastestSuccess;
	public int exeTimeSlowestSuccess;
	public int exeExceptionCount;
	public int exeTimeTotalException;
	public int exeTimeFastestException;
	public int exeTimeSlowestException;

	/**
	 * Counts one call; a call without response (neither success nor exception) adds to total only.
	 */
	public void count(int spendingTime, boolean exception, boolean noResponse) {
		total++;
		// A call without response counts only in total, even if exception is also true.
		if (noResponse) {
			return;
		}
		if (exception) {
			exeExceptionCount++;
			exeTimeTotalException += spendingTime;
			// The first call of a kind sets both fastest and slowest, so the starting 0 never
			// counts as the fastest. Times 30 then 10 give fastest 10 and slowest 30.
			if (exeExceptionCount == 1 || spendingTime < exeTimeFastestException) {
				exeTimeFastestException = spendingTime;
			}
			if (exeExceptionCount == 1 || spendingTime > exeTimeSlowestException) {
				exeTimeSlowestException = spendingTime;
			}
		} else {
			exeSuccessCount++;
			exeTimeTotalSucess += spendingTime;
			if (exeSuccessCount == 1 || spendingTime < exeTimeFastestSuccess) {
				exeTimeFastestSuccess = spendingTime;
			}
			if (exeSuccessCount == 1 || spendingTime > exeTimeSlowestSuccess) {
				exeTimeSlowestSuccess = spendingTime;
			}
		}
	}
}
