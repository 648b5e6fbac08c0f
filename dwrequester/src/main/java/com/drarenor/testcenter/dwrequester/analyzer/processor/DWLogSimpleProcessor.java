package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

/**
 * Base of the processors that work on a DWSimpleAnalyzerContext.
 */
public abstract class DWLogSimpleProcessor implements DWLogProcessor<DWSimpleAnalyzerContext> {
}
