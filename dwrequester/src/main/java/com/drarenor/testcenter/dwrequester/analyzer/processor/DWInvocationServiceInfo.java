package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.util.statistics.DWTimeUtil;

/**
 * The entry service of a thread, as DWThreadInfo reads it from the thread's start line.
 */
public class DWInvocationServiceInfo {
	/**
	 * These fields have no setters and are written directly by classes in this package.
	 */
	Integer logId;
	int startLineNumber;
	String serviceFullName;
	String moduleName;
	String serviceName;
	String methodSignature;
	String parameters;
	int spendingTime;
	String lastLogTime;
	private String requestTime;
	private String startTime;

	/**
	 * Keeps the request time ("date time") and its time of day as the start time.
	 */
	public void setRequestTime(String requestTime) {
		// Both times are set only here, so startTime always matches the last requestTime given.
		this.requestTime = requestTime;
		this.startTime = DWTimeUtil.getTimeString(requestTime);
	}

	public String getRequestTime() {
		return requestTime;
	}

	public Integer getLogId() {
		return logId;
	}

	public int getStartLineNumber() {
		return startLineNumber;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getLastLogTime() {
		return lastLogTime;
	}

	public int getSpendingTime() {
		return spendingTime;
	}

	public String getServiceFullName() {
		return serviceFullName;
	}

	public String getParameters() {
		return parameters;
	}
}
