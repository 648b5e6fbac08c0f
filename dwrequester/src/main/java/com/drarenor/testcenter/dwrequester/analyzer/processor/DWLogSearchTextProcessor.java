/*
 * Scans every line for a key and returns one page of the matching lines, each labelled with its
 * line number, plus the total match count and the requested page number.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * searchText Processor, search key string, then filter and return the paging result
 * 
 */
public class DWLogSearchTextProcessor implements DWLogProcessor<DWSimpleAnalyzerContext> {

	@Override
	public Object process(DWSimpleAnalyzerContext context,BufferedReader br) throws Exception {
		String searchKey = context.getSearchTextInfo().getKey();
		int pageSize = context.getSearchTextInfo().getPageSize();
		int pageNumber = context.getSearchTextInfo().getPageNumber();
		int line = 0;
		int totalLines = 0;
		
		// Pages count matches, not file lines, and pageNumber is 1-based: page size 10 and page 3
		// select matches 21 to 30.
		int pageReturnEndLine = pageSize*pageNumber;
		int pageReturnStartLine = pageReturnEndLine-pageSize+1;
		
		Map<String,Object> result = new HashMap<>();
		List<String> matchedLines = new ArrayList<String>();
		
		String lineContent = null;
		while((lineContent = br.readLine() ) != null) {
			++line;
			// Reading continues past the page so that totalLines counts every match in the file;
			// an empty key matches every line.
			if( lineContent.contains(searchKey) ) {
				++totalLines;
				if( pageReturnStartLine <= totalLines && totalLines <= pageReturnEndLine ) {
					matchedLines.add("Line " + line + " - " + lineContent);
				}				
			}
		}
		
		result.put("totalLines", totalLines);
		result.put("datas", matchedLines);
		result.put("pageNumber", pageNumber);
		
		return result;
	}	
}
