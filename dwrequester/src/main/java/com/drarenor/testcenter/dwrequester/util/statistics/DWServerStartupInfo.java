package com.drarenor.testcenter.dwrequester.util.statistics;

/**
 * A server start line found in a log (or the log's first line, with serverStart false when it is
 * not a start line).
 */
public class DWServerStartupInfo {
	/**
	 * The writer calls intValue on this in merge mode, so merged logs need a log id here.
	 */
	private Integer logId;
	private int lineNumber;
	private String content;
	private boolean serverStart;
	private String time;

	public DWServerStartupInfo(Integer logId, int lineNumber, String content, boolean serverStart) {
		this.logId = logId;
		this.lineNumber = lineNumber;
		this.content = content;
		this.serverStart = serverStart;
		// The time is taken from the content once, here. The content itself is kept unchanged.
		this.time = DWTimeUtil.getTimeString(content);
	}

	public Integer getLogId() {
		return logId;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
