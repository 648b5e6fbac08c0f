package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the lines that follow a thread's exception line (type and message, then the stack trace)
 * and hands their summary to the thread.
 */
public class DWExceptionCollector {
	/**
	 * Stack frame lines as Java prints them: a tab, "at " and then the frame.
	 */
	private static final String STACK_TRACE_PREFIX = "\tat ";

	private String time;
	private DWThreadInfo thread;
	/**
	 * The two lists are kept in step, so index i in each describes the same log line.
	 */
	private List<Integer> lineNumbers = new ArrayList<Integer>();
	private List<String> lines = new ArrayList<String>();

	public DWExceptionCollector(String time, DWThreadInfo thread) {
		this.time = time;
		this.thread = thread;
	}

	public void pushStack(int lineNumber, String line) {
		lineNumbers.add(lineNumber);
		lines.add(line);
	}

	/**
	 * Drops the last kept line, the one that opens the next log entry.
	 */
	public void popStack() {
		if (!lines.isEmpty()) {
			lineNumbers.remove(lineNumbers.size() - 1);
			lines.remove(lines.size() - 1);
		}
	}

	/**
	 * The first kept line gives the type and message, the first stack trace line the location.
	 */
	public void summary() {
		// With no kept lines, line number 0 and an empty type are handed on.
		int lineNumber = lines.isEmpty() ? 0 : lineNumbers.get(0);
		String typeAndMessage = lines.isEmpty() ? "" : lines.get(0);
		String location = "";
		for (String line : lines) {
			// Only the first frame is used, which is the frame Java prints first. With no frame
			// line, the location stays empty.
			if (line.startsWith(STACK_TRACE_PREFIX)) {
				location = line.substring(STACK_TRACE_PREFIX.length());
				break;
			}
		}
		thread.setExceptionInfo(time, lineNumber, typeAndMessage, location);
	}
}
