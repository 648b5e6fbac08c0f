/*
 * Reads the lines that lie within rangeSize of a target line and returns them, each labelled with
 * its 1-based number and the target line marked, together with the window bounds.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read Content 
 *
 */
public class DWLogContentReaderProcessor extends DWLogSimpleProcessor {

	@Override
	public Object process(DWSimpleAnalyzerContext context,BufferedReader br) throws Exception {
		int line = 0;
		int targetLine = context.getSearchRangeInfo().getTargetLine();
		int rangeSize = context.getSearchRangeInfo().getRangeSize();
		int startNumber = targetLine - rangeSize;
		int endNumber = targetLine + rangeSize;
		
		Map<String,Object> result = new HashMap<>();
		List<String> matchedLines = new ArrayList<String>();
		
		String lineContent = null;
		while((lineContent = br.readLine() ) != null) {
			++line;
			if( line < startNumber ) {
				continue;
			}
			//past the range, stop reading
			if( line > endNumber ) {
				break;
			}			
			String message ="";
			if( line == targetLine) {
				message = "Target ";
			} 
			message = (message + "Line " + line + " - " + lineContent);
			matchedLines.add(message);			
		}
		
		// The bounds are reported as computed, even when the file ends inside the window or the
		// start is below 1.
		result.put("start", startNumber);
		result.put("datas", matchedLines);
		result.put("end", endNumber);
		
		return result;
	}	
}
