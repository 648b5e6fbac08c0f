package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;

import java.io.BufferedReader;

/**
 * Reads one log through br for the context and returns the result of its search mode.
 */
public interface DWLogProcessor<C extends DWAbstractAnalyzerContext<?>> {
	/**
	 * The caller owns br, and the statistics processor reads it without closing it.
	 */
	Object process(C context, BufferedReader br) throws Exception;
}
