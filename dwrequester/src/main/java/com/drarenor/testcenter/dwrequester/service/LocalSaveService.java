package com.drarenor.testcenter.dwrequester.service;

import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class LocalSaveService {

	/**
	 * The request URI's query string as a decoded name to value map; empty without a query string.
	 */
	public static Map<String, String> queryStringToMap(HTTPServer.Request request) {
		// The raw query is passed so the percent-encoding is decoded only once, by
		// parseParamsList.
		return HTTPServer.toMap(HTTPServer.parseParamsList(request.getURI().getRawQuery()));
	}
}
