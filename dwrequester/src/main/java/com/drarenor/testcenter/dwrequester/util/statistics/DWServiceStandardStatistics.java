/*
 * Builds service statistics one thread at a time. consume classifies each thread as exception, no
 * response or success, then counts it overall, per service, and in the hourly and five-minute time
 * lines, both global and per service. It also files exceptions, keeps no-response threads and
 * makes alerts for threads with too many invocations. summary consumes the threads the context
 * still holds. getStatistics assembles the result map, and outputStatistics writes it to an Excel
 * workbook.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Service statistics of a log: calls overall, per service, per hour and per five minutes, the
 * exceptions, the threads without response and the threads with too many invocations.
 */
public class DWServiceStandardStatistics extends DWServiceStatistics<DWServiceStdStatisticsAnalyzerContext> {
	public static final String KEY_SERVER_STARTUP_LIST = "ServerStartupList";
	public static final String KEY_OVERALL_INVOCATION_DATA = "OverallInvocationData";
	public static final String KEY_NO_RESPONSE_LIST = "NoResponseList";
	public static final String KEY_ALERT_INV_COUNT_INFO = "AlertInvCountInfo";

	/**
	 * Returned live by getServerStartupList; this class only puts it into the result map.
	 */
	private List<DWServerStartupInfo> serverStartupList = new ArrayList<DWServerStartupInfo>();
	private List<DWInvocationServiceInfo> serviceDetails = new ArrayList<DWInvocationServiceInfo>();
	/**
	 * A TreeMap, so services are in name order unless getStatistics re-sorts them by total.
	 */
	private Map<String, DWServiceInvocationData> serviceCountInfo = new TreeMap<String, DWServiceInvocationData>();
	/**
	 * Keyed by hour, in ascending order.
	 */
	private Map<Integer, DWHourInvocationData> timeLineCountInfo = new TreeMap<Integer, DWHourInvocationData>();
	private DWOverallInvocationData overallInvocationData = new DWOverallInvocationData();
	private List<DWThreadInfo> noResponseList = new ArrayList<DWThreadInfo>();
	private List<DWAlertInfo> alertList = new ArrayList<DWAlertInfo>();

	public List<DWServerStartupInfo> getServerStartupList() {
		return serverStartupList;
	}

	public List<DWInvocationServiceInfo> getServiceDetails() {
		return serviceDetails;
	}

	@Override
	public void consume(DWServiceStdStatisticsAnalyzerContext context, DWThreadInfo thread) {
		thread.calculateExecutionTime();
		DWInvocationServiceInfo serviceInfo = thread.getEntryServiceInfo(context);
		boolean exception = thread.hasException();
		// An exception takes precedence, so a thread with an exception and no output counts as an
		// exception. The three outcomes are mutually exclusive.
		boolean noResponse = !exception && thread.noOutput();
		int spendingTime = serviceInfo.getSpendingTime();

		overallInvocationData.count(spendingTime, exception, noResponse);
		// Get-or-create by full service name; the first call of a service makes its entry.
		DWServiceInvocationData serviceData = serviceCountInfo.get(serviceInfo.getServiceFullName());
		if (serviceData == null) {
			serviceData = new DWServiceInvocationData();
			serviceCountInfo.put(serviceInfo.getServiceFullName(), serviceData);
		}
		serviceData.count(spendingTime, exception, noResponse, serviceInfo.getStartTime(), serviceInfo.getStartLineNumber());

		// time of day HH:mm:ss.SSS -> hour and five-minute slot
		String time = thread.getTime();
		// Example: "14:37:05.123" gives hour 14, and minute 37 / 5 * 5 = 35 gives slot "35", one
		// of the twelve keys DWHourInvocationData prepares. The time must have hour digits at 0-1
		// and minute digits at 3-4, otherwise parsing throws.
		int hour = Integer.parseInt(time.substring(0, 2));
		String slot = String.format("%02d", Integer.parseInt(time.substring(3, 5)) / 5 * 5);
		// The same call is counted twice: once in the global time line and once in the service's
		// own.
		countTimeLine(timeLineCountInfo, hour, slot, spendingTime, exception, noResponse);
		countTimeLine(serviceData.timeLine, hour, slot, spendingTime, exception, noResponse);

		// else-if, so a thread with an exception never lands in the no-response list.
		if (exception) {
			overallInvocationData.addException(thread, serviceInfo);
		} else if (noResponse) {
			noResponseList.add(thread);
		}
		// The limit is strict: a count equal to the base raises no alert. The alert check ignores
		// the call's outcome.
		if (thread.getInvocationCount() > context.getAlertInvBaseCount()) {
			alertList.add(new DWAlertInfo(context, thread, serviceInfo));
		}
		// Entry services are kept only when the condition asks, because this list grows by one per
		// thread.
		if (context.getCondition().collectServiceDetails()) {
			serviceDetails.add(serviceInfo);
		}
	}

	private static void countTimeLine(Map<Integer, DWHourInvocationData> timeLine, int hour, String slot, int spendingTime,
			boolean exception, boolean noResponse) {
		// The hour bucket is made on first use. The slot lookup always finds an entry because the
		// slot is one of "00" to "55".
		DWHourInvocationData hourData = timeLine.get(hour);
		if (hourData == null) {
			hourData = new DWHourInvocationData();
			timeLine.put(hour, hourData);
		}
		hourData.count(spendingTime, exception, noResponse);
		hourData.fiveMinsInfo.get(slot).count(spendingTime, exception, noResponse);
	}

	/**
	 * Consumes every thread the context still holds, then empties its list.
	 */
	@Override
	public void summary(DWServiceStdStatisticsAnalyzerContext context) {
		// Consumes the remaining threads in the map's own order.
		for (DWThreadInfo thread : context.getThreadList().values()) {
			consume(context, thread);
		}
		// Cleared after the loop rather than inside it, so iteration is not disturbed; a second
		// summary then recounts nothing.
		context.getThreadList().clear();
	}

	@Override
	public Map<String, Object> getStatistics(DWServiceStdStatisticsAnalyzerContext context, boolean sortByTotal) {
		Map<String, DWServiceInvocationData> services = serviceCountInfo;
		if (sortByTotal) {
			List<Map.Entry<String, DWServiceInvocationData>> entries = new ArrayList<Map.Entry<String, DWServiceInvocationData>>(serviceCountInfo.entrySet());
			Collections.sort(entries, new Comparator<Map.Entry<String, DWServiceInvocationData>>() {
				@Override
				public int compare(Map.Entry<String, DWServiceInvocationData> o1, Map.Entry<String, DWServiceInvocationData> o2) {
					// Sorts by total, highest first. Collections.sort is stable, so equal totals
					// keep name order: A with 3 and B with 5 come out B then A.
					return Integer.compare(o2.getValue().total, o1.getValue().total);
				}
			});
			// The sorted copy goes into a LinkedHashMap to keep that order; serviceCountInfo
			// itself stays in name order.
			services = new LinkedHashMap<String, DWServiceInvocationData>();
			for (Map.Entry<String, DWServiceInvocationData> entry : entries) {
				services.put(entry.getKey(), entry.getValue());
			}
		}
		// A LinkedHashMap keeps the sections in this order for whatever iterates the map, such as
		// the Excel writer. The lists are put in live, not copied.
		Map<String, Object> statistics = new LinkedHashMap<String, Object>();
		statistics.put(KEY_SERVER_STARTUP_LIST, serverStartupList);
		statistics.put("serviceCountInfo", services);
		statistics.put("timeLineCountInfo", timeLineCountInfo);
		statistics.put(KEY_OVERALL_INVOCATION_DATA, overallInvocationData);
		statistics.put(KEY_NO_RESPONSE_LIST, noResponseList);
		statistics.put(KEY_ALERT_INV_COUNT_INFO, alertList);
		statistics.put("5MinsCount", getFiveMinsCount());
		return statistics;
	}

	/**
	 * HH:mm -> calls in that five-minute slot, for the slots that have calls.
	 */
	private Map<String, Integer> getFiveMinsCount() {
		Map<String, Integer> fiveMinsCount = new TreeMap<String, Integer>();
		for (Map.Entry<Integer, DWHourInvocationData> hour : timeLineCountInfo.entrySet()) {
			for (Map.Entry<String, DWInvocationData> slot : hour.getValue().fiveMinsInfo.entrySet()) {
				if (slot.getValue().total > 0) {
					// The hour is zero-padded, so hour 9 with slot "05" gives "09:05", and TreeMap
					// string order then matches time order.
					fiveMinsCount.put(String.format("%02d:%s", hour.getKey(), slot.getKey()), slot.getValue().total);
				}
			}
		}
		return fiveMinsCount;
	}

	/**
	 * Writes the workbook <log file name>.xlsx to the custom export directory, or beside the log.
	 */
	@Override
	public Map<String, Object> outputStatistics(DWServiceStdStatisticsAnalyzerContext context,
			DWBaseAnalyzerResultExcelWriter<DWServiceStdStatisticsAnalyzerContext> writer) throws Exception {
		File logFile = new File(context.getFilePath());
		// getAbsoluteFile makes sure a bare name such as "app.log" still has a parent directory,
		// the working directory, instead of a null parent.
		File exportDirectory = context.hasCustomExportDirectory() ? new File(context.getCustomExportDirectory())
				: logFile.getAbsoluteFile().getParentFile();
		// "app.log" becomes "app.log.xlsx"; writing through FileOutputStream replaces a file that
		// already exists.
		File file = new File(exportDirectory, logFile.getName() + ".xlsx");
		Map<String, Object> params = new HashMap<String, Object>();
		// The workbook always gets services sorted by total.
		params.put("analyzerResult", getStatistics(context, true));
		writer.write(context, params, file);
		Map<String, Object> outputInfo = new HashMap<String, Object>();
		// The absolute path is returned so the caller can report where the workbook went.
		outputInfo.put("filePath", file.getAbsolutePath());
		return outputInfo;
	}

	/**
	 * A thread whose invocation count passed the alert base count, with its invocations grouped by
	 * the service they invoked.
	 */
	public static class DWAlertInfo {
		private String requestTimeStr;
		private String serviceFullName;
		private int invCount;
		private int rpcCount;
		private Integer logId;
		private List<DWAlertInnerInvInfo> innerInvList = new ArrayList<DWAlertInnerInvInfo>();

		DWAlertInfo(DWServiceStdStatisticsAnalyzerContext context, DWThreadInfo thread, DWInvocationServiceInfo serviceInfo) {
			this.requestTimeStr = serviceInfo.getRequestTime();
			this.serviceFullName = serviceInfo.getServiceFullName();
			this.invCount = thread.getInvocationCount();
			this.logId = thread.getLogId();
			// Groups the thread's invocations by invoked service name, in the order each name
			// first appears.
			Map<String, DWAlertInnerInvInfo> innerInvs = new LinkedHashMap<String, DWAlertInnerInvInfo>();
			for (DWInvocationInfo invocation : thread.getInvocationInfoStack()) {
				String invSrvName = getInvokedServiceName(invocation.getInvoke(), context.threadInputKey);
				DWAlertInnerInvInfo innerInv = innerInvs.get(invSrvName);
				if (innerInv == null) {
					innerInv = new DWAlertInnerInvInfo(invSrvName);
					innerInvs.put(invSrvName, innerInv);
				}
				innerInv.add(invocation);
				// The alert's rpcCount adds up every invocation, so it equals the sum of the
				// groups' rpcCount values.
				rpcCount += invocation.getRpcInvocationCount();
			}
			innerInvList.addAll(innerInvs.values());
		}

		/**
		 * The text after the first ">" that follows the input key, up to " input:".
		 */
		private static String getInvokedServiceName(String line, String inputKey) {
			// Example with input key "K": from "x K a>svc.m input:{}", the text after the key is "
			// a>svc.m input:{}", after the first '>' it is "svc.m input:{}", and the cut leaves
			// "svc.m". With no '>' the text is kept whole, and without " input:" it runs to the
			// end.
			String name = line.substring(line.indexOf(inputKey) + inputKey.length());
			name = name.substring(name.indexOf('>') + 1);
			int end = name.indexOf(" input:");
			return end < 0 ? name : name.substring(0, end);
		}

		public String getRequestTimeStr() {
			return requestTimeStr;
		}

		public String getServiceFullName() {
			return serviceFullName;
		}

		public int getInvCount() {
			return invCount;
		}

		public int getRpcCount() {
			return rpcCount;
		}

		public Integer getLogId() {
			return logId;
		}

		public List<DWAlertInnerInvInfo> getInnerInvList() {
			return innerInvList;
		}
	}

	public static class DWAlertInnerInvInfo {
		private String invSrvName;
		private int innerInvCount;
		private int rpcCount;
		private Map<String, Integer> rpcCountDetails = new LinkedHashMap<String, Integer>();

		DWAlertInnerInvInfo(String invSrvName) {
			this.invSrvName = invSrvName;
		}

		void add(DWInvocationInfo invocation) {
			// Each invocation routed here adds one to innerInvCount.
			innerInvCount++;
			rpcCount += invocation.getRpcInvocationCount();
			for (String rpc : invocation.getRpcInvocationList()) {
				// Counts each RPC name as often as it appears: the list [a, b, a] gives a:2 and
				// b:1, in first-seen order.
				Integer count = rpcCountDetails.get(rpc);
				rpcCountDetails.put(rpc, count == null ? 1 : count + 1);
			}
		}

		public String getInvSrvName() {
			return invSrvName;
		}

		public int getInnerInvCount() {
			return innerInvCount;
		}

		public int getRpcCount() {
			return rpcCount;
		}

		public Map<String, Integer> getRpcCountDetails() {
			return rpcCountDetails;
		}
	}
}
