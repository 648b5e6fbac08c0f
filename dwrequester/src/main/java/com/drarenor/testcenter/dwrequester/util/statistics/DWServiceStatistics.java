/*
 * Abstract statistics over an analyzer context type C: subclasses take one thread record per
 * consume call, offer a summary step, and return string-keyed result maps, either directly with a
 * sort flag or through an Excel writer that may throw.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.Map;

/**
 * The statistics an analyzer context gathers from the threads of its log.
 */
public abstract class DWServiceStatistics<C extends DWAbstractAnalyzerContext<?>> {

	public abstract void consume(C context, DWThreadInfo thread);

	public abstract void summary(C context);

	public abstract Map<String, Object> getStatistics(C context, boolean sortByTotal);

	public abstract Map<String, Object> outputStatistics(C context, DWBaseAnalyzerResultExcelWriter<C> writer) throws Exception;
}
