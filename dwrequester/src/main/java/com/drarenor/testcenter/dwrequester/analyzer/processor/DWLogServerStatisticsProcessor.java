/*
 * Walks a service log once and splits it into sections at server-startup lines, recording startup
 * times that fall in the condition's time range. In the targeted section it follows each thread
 * from its start line through inputs, calls to other services, outputs and exceptions, and hands
 * finished threads to the shared statistics, which are summarised when a section or the input
 * ends. The thread map, startup list, exception collector and merged file list live in the
 * context, so when files are merged only the call for the last file builds the statistics and
 * spreadsheet output.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.util.statistics.DWCellMapValueHorzintalWriterAdapter;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServerStartupInfo;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;
import com.drarenor.testcenter.dwrequester.util.statistics.DWSrvStdStatisticsExcelWriter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Service  Statistics Processor
 *
 */
public class DWLogServerStatisticsProcessor implements DWLogProcessor<DWServiceStdStatisticsAnalyzerContext> {
	@SuppressWarnings("unchecked")
	@Override
	public Object process(DWServiceStdStatisticsAnalyzerContext context, BufferedReader br) throws Exception {
		List<String> fileList = null;
		if (context.isMergeMode()) {
			// In merge mode this runs once per file with the same context, so the file list kept
			// there gathers all merged files for the final report.
			fileList = context.getData(DWServiceStdStatisticsAnalyzerContext.DATA_KEY_MERGED_FILE_LIST);
			if(null == fileList) {
				fileList = new ArrayList<>();
				context.setData(DWServiceStdStatisticsAnalyzerContext.DATA_KEY_MERGED_FILE_LIST, fileList);
			}
			fileList.add(context.getMergedContextInfo().getContext().getFilePath());
		}
		
		boolean listStartTimesOnly = context.isListStartTimesOnly();
		int targetStartNumber = context.getTargetStartNumber();
		
		int line = 0;
		int foundServerStartNumber = 1;
		
		boolean foundServerStart = targetStartNumber == 1; 

		Map<String, DWThreadInfo> threadList = context.getThreadList();
		List<DWServerStartupInfo> serverStartTimeList = context.getStatistics().getServerStartupList();
		
		boolean continuousSearch = context.isContinuousSearch();

		DWServiceStandardStatistics statistics = context.getStatistics();
		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition condition = context.getCondition();
		
		String lineContent = null;
		while ((lineContent = br.readLine()) != null) {
			++line;
			if (line == 1) {
				DWServerStartupInfo serverStartupInfo = new DWServerStartupInfo(context.getMergedId(),
						line, lineContent, lineContent.contains(context.serverStartKey));
				if (condition.isInTimeRange(serverStartupInfo.getTime())) {
					serverStartTimeList.add(serverStartupInfo);
				}
			}
			
			if(context.hasExceptionCollector()) {
				context.getExceptionCollector().pushStack(line, lineContent);
			}
			
			if (lineContent.contains(context.serverStartKey)) {
				context.clearExceptionCollector();
				
				if (line == 1) {
					if (serverStartTimeList.size() > 0  && serverStartTimeList.get(serverStartTimeList.size()-1).getLogId() == context.getMergedId()) {
						serverStartTimeList.remove(serverStartTimeList.size()-1);
					}
				} else {
					foundServerStartNumber++;
				}
				DWServerStartupInfo serverStartupInfo = new DWServerStartupInfo(context.getMergedId(), line,
						lineContent, true);
				if (condition.isInTimeRange(serverStartupInfo.getTime())) {
					serverStartTimeList.add(serverStartupInfo);
				}

				System.out.println(context.getIdMark() +"Found Server starting log(" + foundServerStartNumber + ") -> " + line + ">"+ lineContent);
				// Once inside the target section, the next startup ends it: stop unless continuous
				// search is on, in which case summarise this run and move the target on. A startup
				// on line 1 opens the first section instead of ending it.
				if (foundServerStart && !listStartTimesOnly && line > 1) {
					if (!continuousSearch) {
						break;
					}
						
					statistics.summary(context);
					++targetStartNumber;
				} else {
					// Before the target is reached, each startup checks whether it opens the
					// target section: with target 3, tracking starts at the third startup.
					foundServerStart = foundServerStartNumber == targetStartNumber;
				}
			} else {
				//record response info
				if (foundServerStart && !listStartTimesOnly) {
					//Thread Entry Point
					if (lineContent.contains(context.threadStartKey)) { 
						context.clearExceptionCollector();
						
						String threadId = getThreadId(lineContent, context.threadStartKey);
						DWThreadInfo threadObject = new DWThreadInfo(context.getMergedId(),line, threadId, lineContent);
						
						//record thread already has data
						DWThreadInfo oldThreadObject = null;
						// A reused thread id that still awaits output makes this start line be
						// ignored; a finished thread is consumed before it is replaced.
						if (threadList.containsKey(threadId)) {
							oldThreadObject = threadList.get(threadId);
							if(oldThreadObject.noOutput()) {
								//do nothing, skip this line 
								continue;
							}
							else {
								//hand the finished thread to the statistics
								statistics.consume(context, oldThreadObject);
							}
						}
			
						// Threads outside the service filter or time range are removed, which also
						// drops any earlier unconsumed entry under that id, so their later lines
						// find no entry.
						if (condition.isMatchedServiceName(lineContent) && condition.isInTimeRange(threadObject.getTime())) {
							threadList.put(threadId, threadObject);
							if (context.threadStartAndInputInTheSameLine) {
								threadObject.addInput(line, lineContent);
							}
						} else {
							threadList.remove(threadId);
						}
						
						continue;
					} 
					
					if (lineContent.contains(context.threadInputKey)) {
						context.clearExceptionCollector();
						
						String threadId = getThreadId(lineContent, context.threadInputKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if( threadObject != null) {
							threadObject.addInput(line, lineContent);
						}
						
						continue;
					}
					
					if (lineContent.contains(context.threadInvokeOtherServiceKey)) {
						context.clearExceptionCollector();
						
						String threadId = getThreadId(lineContent, context.threadInvokeOtherServiceKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if( threadObject != null) {
							threadObject.addRPCInvoke(line, lineContent);
						}
						
						continue;
					}
					
					if (lineContent.contains(context.threadOutputKey)) {
						context.clearExceptionCollector();
						
						String threadId = getThreadId(lineContent, context.threadOutputKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if( threadObject != null) {
							threadObject.addOutput(line, lineContent);
						}
						
						continue;
					}
					
					if (lineContent.contains(context.threadExceptionKey)) {
						context.clearExceptionCollector();
						
						String threadId = getThreadId(lineContent, context.threadExceptionKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if( threadObject != null) {
							String  timeString = threadObject.addException(lineContent);
							// The thread is registered with the exception collector, which then
							// receives the following lines through pushStack until a key line
							// clears it.
							context.setExcpetionCollector(timeString, threadObject);
						}
						
						continue;
					}
				}
			}
			
		}
		
		context.clearExceptionCollector();
		
		// Summarises the section still open when input ended or the loop broke.
		statistics.summary(context);
		
		Map<String, Object> result = new HashMap<>();
		
		if( context.getSearchMode() == 0 ) {
			result.put("startList", statistics.getServerStartupList() );
		}
		else {
			// Earlier files in a merge return only a marker, leaving the thread map and statistics
			// in the context for the next file.
			if(context.isMergeMode() && !context.getMergedContextInfo().isLastMergedContext()) {
				result.put("merging...", true );
				return result;
			}
			
			result.put("statistics", statistics.getStatistics(context,true));
			DWSrvStdStatisticsExcelWriter writer = new DWSrvStdStatisticsExcelWriter();			
			
			DWCellMapValueHorzintalWriterAdapter adapter = new DWCellMapValueHorzintalWriterAdapter("5MinsCount");
			writer.addAdapter(adapter);
			Map<String,Object> outputInfo = statistics.outputStatistics(context,writer);
			outputInfo.put("logType", context.isGateway ? "Gateway Log" :"Dubbo Log");
			result.put("output", outputInfo);
			
			if(context.isMergeMode()) {
				result.put("mergedFileList", fileList);
			}
		}
		
		return result;
	}

	/**
	 * Takes the text between the key and the next '>' and returns it from its first '{': key "K"
	 * in "...K[x]{t7}>rest" gives "{t7}"; a missing '>' or '{' throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getThreadId(String lineContent, String  containsKey) {
		String substring = lineContent.substring(lineContent.indexOf(containsKey) + containsKey.length());
		String threadInfo = substring.substring(0, substring.indexOf(">"));
		String threadId = threadInfo.substring(threadInfo.indexOf("{"));
		
		return threadId;
	}

}
