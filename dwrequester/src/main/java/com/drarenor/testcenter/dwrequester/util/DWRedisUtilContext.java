package com.drarenor.testcenter.dwrequester.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a redis query: queryMode (0 db-thread records, 1 schedule heartbeats, 2 client
 * list), host, port and dbtIds, a comma separated text of "dbtId" or "node#dbtId" entries.
 */
public class DWRedisUtilContext {
	private int queryMode;
	private String host;
	private int port;
	private List<String> queryDbtIds = new ArrayList<>();

	public DWRedisUtilContext(Map<String, Object> params) {
		// A missing queryMode or port reads as 0, so a request without queryMode runs the
		// db-thread query.
		this.queryMode = DWParamMapUtil.getIntValue(params, "queryMode");
		this.host = (String) params.get("host");
		this.port = DWParamMapUtil.getIntValue(params, "port");
		Object dbtIds = params.get("dbtIds");
		if (dbtIds != null) {
			// Blank entries and surrounding spaces are dropped, e.g. " 1, ,n#2" gives [1, n#2].
			for (String dbtId : dbtIds.toString().split(",")) {
				if (!dbtId.trim().isEmpty()) {
					queryDbtIds.add(dbtId.trim());
				}
			}
		}
	}

	public int getQueryMode() {
		return queryMode;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isQueryByDbtId() {
		return !queryDbtIds.isEmpty();
	}

	public List<String> getQueryDbtIds() {
		return queryDbtIds;
	}
}
