/*
 * Builds two value holders from the parameter map once, at construction: a paged text search
 * (searchKey, pageSize, pageNumber) and a line range (targetLine, rangeSize). Later changes to the
 * map do not reach them. Numbers go through DWParamMapUtil.getIntValue, so a missing one becomes
 * 0.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStatistics;

import java.util.Map;

/**
 * Context of the text search (mode 2), the content reader (mode 3) and unknown modes; it keeps no
 * statistics.
 */
public class DWSimpleAnalyzerContext extends DWAbstractAnalyzerContext<DWServiceStatistics<DWSimpleAnalyzerContext>> {
	private DWSearchTextInfo searchTextInfo;
	private DWSearchRangeInfo searchRangeInfo;

	public DWSimpleAnalyzerContext(Integer id, Map<String, Object> parameters) {
		super(id, parameters);
		// A missing searchKey stays null rather than turning into text; any other value is taken
		// through toString.
		Object searchKey = parameters.get("searchKey");
		searchTextInfo = new DWSearchTextInfo(searchKey == null ? null : searchKey.toString(),
				DWParamMapUtil.getIntValue(parameters, "pageSize"), DWParamMapUtil.getIntValue(parameters, "pageNumber"));
		searchRangeInfo = new DWSearchRangeInfo(DWParamMapUtil.getIntValue(parameters, "targetLine"),
				DWParamMapUtil.getIntValue(parameters, "rangeSize"));
	}

	/**
	 * These modes keep no statistics, so this returns null instead of a statistics object.
	 */
	@Override
	DWServiceStatistics<DWSimpleAnalyzerContext> createStatistics() {
		return null;
	}

	public DWSearchTextInfo getSearchTextInfo() {
		return searchTextInfo;
	}

	public DWSearchRangeInfo getSearchRangeInfo() {
		return searchRangeInfo;
	}

	/**
	 * Read-only after construction; the package-private constructor means only this package
	 * creates it.
	 */
	public static class DWSearchTextInfo {
		private String key;
		private int pageSize;
		private int pageNumber;

		DWSearchTextInfo(String key, int pageSize, int pageNumber) {
			this.key = key;
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		public String getKey() {
			return key;
		}

		public int getPageSize() {
			return pageSize;
		}

		public int getPageNumber() {
			return pageNumber;
		}
	}

	/**
	 * Also read-only after construction; both values are 0 when their parameters are absent.
	 */
	public static class DWSearchRangeInfo {
		private int targetLine;
		private int rangeSize;

		DWSearchRangeInfo(int targetLine, int rangeSize) {
			this.targetLine = targetLine;
			this.rangeSize = rangeSize;
		}

		public int getTargetLine() {
			return targetLine;
		}

		public int getRangeSize() {
			return rangeSize;
		}
	}
}
