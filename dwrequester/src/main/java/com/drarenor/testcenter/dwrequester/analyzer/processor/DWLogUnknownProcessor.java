/*
 * Fallback for unrecognised search modes: it reads nothing and returns a message naming the mode.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;

/**
 * Unknown Processor class
 * 
 */
public class DWLogUnknownProcessor extends DWLogSimpleProcessor {
	@Override
	public Object process(DWSimpleAnalyzerContext context,BufferedReader br) throws Exception {
		return "unknow search mode = " + context.getSearchMode();
	}
}
