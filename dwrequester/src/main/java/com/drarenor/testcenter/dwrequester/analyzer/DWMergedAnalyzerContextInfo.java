package com.drarenor.testcenter.dwrequester.analyzer;

/**
 * In merge mode, the context of the log file being processed, and whether it is the last one.
 */
public class DWMergedAnalyzerContextInfo {
	private boolean lastMergedContext;
	private DWAbstractAnalyzerContext<?> context;

	public DWMergedAnalyzerContextInfo(boolean lastMergedContext, DWAbstractAnalyzerContext<?> context) {
		this.lastMergedContext = lastMergedContext;
		this.context = context;
	}

	/**
	 * The statistics processor builds statistics and the workbook only when this is true, and
	 * earlier files return a merging marker.
	 */
	public boolean isLastMergedContext() {
		return lastMergedContext;
	}

	public DWAbstractAnalyzerContext<?> getContext() {
		return context;
	}
}
