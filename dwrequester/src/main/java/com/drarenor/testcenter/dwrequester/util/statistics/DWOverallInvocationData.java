/*
 * Extends the plain call counters with a record of each exception. addException builds a
 * DWExceptionInfo from the thread's exception data and its entry service, then appends it under
 * the thread's exception type. Counting and filing are separate: the caller runs count and
 * addException for the same call. The LinkedHashMap keeps the types in the order they first
 * appeared, and each list keeps its records in arrival order.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls of the whole log, with the exceptions grouped by exception type.
 */
public class DWOverallInvocationData extends DWInvocationData {
	/**
	 * Returned live by getExceptionDetails; two exceptions of the same type share one list.
	 */
	private Map<String, List<DWExceptionInfo>> exceptionDetails = new LinkedHashMap<String, List<DWExceptionInfo>>();

	public Map<String, List<DWExceptionInfo>> getExceptionDetails() {
		return exceptionDetails;
	}

	/**
	 * Files the thread's exception under its type, with the entry service it started from.
	 */
	public void addException(DWThreadInfo thread, DWInvocationServiceInfo entryServiceInfo) {
		DWExceptionInfo info = new DWExceptionInfo();
		info.sourceLogId = thread.getLogId();
		info.lineNumber = thread.getExceptionLineNumber();
		info.exceptionTime = thread.getExceptionTime();
		info.exceptionLocation = thread.getExceptionLocation();
		info.errorMessage = thread.getErrorMessage();
		info.startTime = entryServiceInfo.getStartTime();
		info.startLineNumber = entryServiceInfo.getStartLineNumber();
		info.souceService = entryServiceInfo.getServiceFullName();
		info.sourceParameters = entryServiceInfo.getParameters();
		// Gets or creates the list, so the first exception of a type opens its list and later ones
		// append.
		List<DWExceptionInfo> list = exceptionDetails.get(thread.getExceptionType());
		if (list == null) {
			list = new ArrayList<DWExceptionInfo>();
			exceptionDetails.put(thread.getExceptionType(), list);
		}
		list.add(info);
	}

	/**
	 * Public fields filled from two sources: the thread gives the exception's line, time, location
	 * and message; the entry service gives where the call started and its parameters.
	 */
	public static class DWExceptionInfo {
		public Integer sourceLogId;
		public int lineNumber;
		public String exceptionTime;
		public String exceptionLocation;
		public String errorMessage;
		public String startTime;
		public int startLineNumber;
		public String souceService;
		public String sourceParameters;
	}
}
