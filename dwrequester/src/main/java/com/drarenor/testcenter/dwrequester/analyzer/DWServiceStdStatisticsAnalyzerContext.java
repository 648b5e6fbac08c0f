/*
 * Analyzer context for service statistics that turns the shared parameter map into search settings
 * and a DWAnalyzerCondition filter, and holds at most one exception collector at a time. After the
 * superclass constructor runs, it derives the target start number and then builds the condition
 * from the has-flags and the nested condition map. Callers ask the condition whether a log time
 * and a log line pass. They open a collector with setExcpetionCollector and close it with
 * clearExceptionCollector.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.drarenor.testcenter.dwrequester.util.statistics.DWExceptionCollector;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;

import java.util.Map;
import java.util.regex.Pattern;

public class DWServiceStdStatisticsAnalyzerContext extends DWAbstractAnalyzerContext<DWServiceStandardStatistics> {
	/**
	 * These keys are shared with DWLogToExcel, which writes them into the parameter map this class
	 * reads.
	 */
	public static String PARAM_KEY_HAS_TIME_RANGE_CONDITION ="hasTimeRangeCondition";
	public static String PARAM_KEY_HAS_SERVICE_CONDITION ="hasServiceCondition";
	public static String PARAM_KEY_CONDITION ="condition";
	public static String PARAM_KEY_START_TIME ="startTime";
	public static String PARAM_KEY_END_TIME ="endTime";
	public static String PARAM_KEY_SERVICE_NAME ="serviceName";	
	public static final String PARAM_TARGET_START_NUMBER ="targetStartNumber";
	public static String PARAM_KEY_COLLECT_SERVICE_DETAILS = "collectServiceDetails";
	
	private DWExceptionCollector exCollector = null;
	private DWAnalyzerCondition condition = null;
	
	/**
	 * Stays 1 unless search mode is 1 and a value other than "*" is given.
	 */
	private int targetStartNumber = 1;
	private boolean continuousSearch = false;
	
	public DWAnalyzerCondition getCondition() {
		return condition;
	}
	
	public DWServiceStdStatisticsAnalyzerContext(Integer id, Map<String, Object> parameters) {
		super(id, parameters);
		initParameters();
		condition = new DWAnalyzerCondition(parameters);
	}
	
	/**
	 * Only search mode 1 reads the target: "*" means continuous search from 1, and any other value
	 * is read as an int through DWParamMapUtil.
	 */
	private void initParameters() {
		if (getSearchMode() != 1) return;
		if ("*".equals(parameters.get(PARAM_TARGET_START_NUMBER))) {
			continuousSearch = true;
			targetStartNumber = 1;
		} else {
			targetStartNumber = DWParamMapUtil.getIntValue(parameters, PARAM_TARGET_START_NUMBER);			
		}
	}
	
	@Override
	protected DWServiceStandardStatistics createStatistics() {
		return new DWServiceStandardStatistics();
	}
	public boolean isContinuousSearch() {
		return continuousSearch;
	}
	public int getTargetStartNumber() {
		return targetStartNumber;
	}
	
	public void setExcpetionCollector(String time, DWThreadInfo threadInfo) {
		this.exCollector = new DWExceptionCollector(time, threadInfo);
	}
	
	/**
	 * Pops the collector's stack and summarizes it before dropping it; does nothing when no
	 * collector is open.
	 */
	public void clearExceptionCollector() {
		if (exCollector==null) return;
		exCollector.popStack();
		exCollector.summary();
		exCollector = null;
	}
	
	public boolean hasExceptionCollector() {
		if (exCollector != null) {
			return true;
		}
		return false;
	}
	public DWExceptionCollector getExceptionCollector() {
		return exCollector;
	}
	
	//store Analyzer condition
	public class DWAnalyzerCondition {
		private boolean hasTimeRangeCondition = false;
		private boolean hasServiceCondition = false;
		private boolean collectServiceDetails = false;
		private String startTime;
		private String endTime;
		private String serviceName;
		
		/**
		 * Flags are parsed from toString(), so Boolean or String values both work; a flag that is
		 * true is turned back to false when its values are missing.
		 */
		@SuppressWarnings("unchecked")
		public DWAnalyzerCondition(Map<String, Object> parameters) {
			if (parameters.get(PARAM_KEY_HAS_TIME_RANGE_CONDITION) != null) {
				hasTimeRangeCondition = Boolean.parseBoolean(parameters.get(PARAM_KEY_HAS_TIME_RANGE_CONDITION).toString());
			}
			if (parameters.get(PARAM_KEY_HAS_SERVICE_CONDITION) != null) {
				hasServiceCondition = Boolean.parseBoolean(parameters.get(PARAM_KEY_HAS_SERVICE_CONDITION).toString());
			}
			Map<String, Object> conditions =  (Map<String, Object>)parameters.get(PARAM_KEY_CONDITION);						
			if (hasTimeRangeCondition) {
				checkTimeRangeCondition(conditions);
			}
			if (hasServiceCondition) {
				checkServiceCondition(conditions);
			}
		}
		/**
		 * Drops the service condition when the map or the name is missing; the details flag is
		 * read only while the service condition still holds.
		 */
		private void checkServiceCondition(Map<String, Object> parameters) {
			if (parameters == null) {
				hasServiceCondition = false;
				return;
			}
			serviceName = (String)parameters.get(PARAM_KEY_SERVICE_NAME);
			if (serviceName ==null) {
				hasServiceCondition = false;
			}
			
			if (hasServiceCondition && parameters.get(PARAM_KEY_COLLECT_SERVICE_DETAILS)!=null) {
				collectServiceDetails = Boolean.parseBoolean(parameters.get(PARAM_KEY_COLLECT_SERVICE_DETAILS).toString());
			}
		}
		public boolean collectServiceDetails() {
			return collectServiceDetails;
		}
		/**
		 * Accepts only HH:mm with hours 00-23, e.g. 09:30 passes while 9:30 or 24:00 throws
		 * IllegalArgumentException. Empty bounds become null, and the condition is dropped when
		 * both bounds are null.
		 */
		private void checkTimeRangeCondition(Map<String, Object> parameters) {
			if (parameters == null) {
				hasTimeRangeCondition = false;
				return;
			}
			this.startTime = (String)parameters.get(PARAM_KEY_START_TIME);
			this.endTime = (String)parameters.get(PARAM_KEY_END_TIME);
			String regex_time = "(?:[01]\\d|2[0123]):(?:[012345]\\d)";		
			Pattern p = Pattern.compile(regex_time);
			if (this.startTime!=null && this.startTime.length()!=0 ) {				
				if (!p.matcher(this.startTime).matches()) {
					throw new IllegalArgumentException("開始時間不合規範(HH:ss) -> " + this.startTime);
				}				
				// Padding to seconds makes the range inclusive by minute, e.g. 10:05 to 10:06
				// becomes 10:05:00 to 10:06:59.999, so log times with milliseconds in the last
				// second still pass. Plain string comparison works because the format has a fixed
				// width.
				this.startTime += ":00";
			} else {
				this.startTime = null;
			}
			
			if (this.endTime!=null && this.endTime.length()!=0 ) {
				if (!p.matcher(this.endTime).matches()) {
					throw new IllegalArgumentException("結束時間不合規範(HH:ss) -> " + this.endTime);
				}				
				this.endTime += ":59.999";
			} else {
				this.endTime = null;
			}
			
			// Compares the padded strings: start 10:06 with end 10:05 gives 10:06:00 >
			// 10:05:59.999, which throws; equal minutes pass.
			if (this.startTime!=null && this.endTime!=null) {
				if (this.startTime.compareTo(this.endTime) > 0) {
					throw new IllegalArgumentException("結束時間不可以早於開始時間!");
				}
			}
			if (this.startTime==null && this.endTime==null) {
				hasTimeRangeCondition = false;
			}
		}
		public String getStartTime() {
			return startTime;
		}
		public String getEndTime() {
			return endTime;
		}
		public String getServiceName() {
			return serviceName;
		}	
		public boolean hasCondition() {
			if (hasTimeRangeCondition() || hasServiceCondition()) {
				return true;
			}
			return false;
		}
		
		public boolean hasTimeRangeCondition() {
			return hasTimeRangeCondition;
		}
		
		public boolean hasServiceCondition() {
			return hasServiceCondition;
		}
		
		/**
		 * timeString must be zero-padded "HH:mm:ss", milliseconds may follow, for the string
		 * comparison to order correctly. Both bounds are inclusive, e.g. 10:06:59.500 is in range
		 * for an end of 10:06.
		 */
		public boolean isInTimeRange(String timeString) {
			if (!hasTimeRangeCondition) return true;
			
			int result = 0;			
			if (startTime != null) {
				// A positive result means the time is before the start; an equal time passes, and
				// "10:05:00" against "10:05:00.123" is negative because a proper prefix sorts
				// first.
				result = startTime.compareTo(timeString);
			}			
			if (result > 0) { //h:m:s
				return false;
			}
			
			// With no end bound every time from the start on passes.
			result = endTime != null ? endTime.compareTo(timeString) : 0;

			if (result >= 0) { //h:m:s
				return true;
			} 
			return false;
		}
		/**
		 * Plain substring test, so a name contained in a longer service name also matches; with no
		 * service condition every line passes.
		 */
		public boolean isMatchedServiceName(String lineContent) {
			if (!hasServiceCondition) return true;
			
			return lineContent.contains(serviceName);
		}
	}
}
