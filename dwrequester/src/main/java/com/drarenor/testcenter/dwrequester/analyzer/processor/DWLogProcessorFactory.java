package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;

/**
 * A new processor is created for each call, so state shared across merged files must live in the
 * context.
 */
public class DWLogProcessorFactory {

	/**
	 * Modes 0 (server starts) and 1 (service statistics) are served by the statistics processor, 2
	 * by the text search, 3 by the content reader, any other mode by the unknown processor.
	 */
	public static Object process(int searchMode, DWAbstractAnalyzerContext<?> context, BufferedReader br) throws Exception {
		switch (searchMode) {
			case 0:
			case 1:
				// The context must match the mode. Modes 0 and 1 need a
				// DWServiceStdStatisticsAnalyzerContext and all others a DWSimpleAnalyzerContext,
				// or the cast throws ClassCastException.
				return new DWLogServerStatisticsProcessor().process((DWServiceStdStatisticsAnalyzerContext) context, br);
			case 2:
				return new DWLogSearchTextProcessor().process((DWSimpleAnalyzerContext) context, br);
			case 3:
				return new DWLogContentReaderProcessor().process((DWSimpleAnalyzerContext) context, br);
			default:
				return new DWLogUnknownProcessor().process((DWSimpleAnalyzerContext) context, br);
		}
	}
}
