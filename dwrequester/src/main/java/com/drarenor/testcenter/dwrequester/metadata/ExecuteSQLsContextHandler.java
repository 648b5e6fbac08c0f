/*
 * Runs a block of SQL sent as a JSON string through CommonDao.execute and replies with HTTP 200
 * and a JSON success flag and message.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;
import com.drarenor.testcenter.dwrequester.util.ExceptionUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class ExecuteSQLsContextHandler extends DWBaseContextHandler {

	Gson gson = new Gson();

	/**
	 * The body must be a JSON string literal, such as "\"DELETE FROM t;\"", which Gson decodes to
	 * the raw text; the whole text goes to CommonDao.execute in one call.
	 */
	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {

		// Get body as string
		String requestBody = super.getBodyAsString(request);

		// Convert to String
		String sqls = gson.fromJson(requestBody, String.class);

		// Parse response
		Map<String, Object> result = new HashMap<>();

		// Execute the SQL statements, if any
		try {

			// If StringUtil.isEmpty judges the text empty, nothing runs but success is still
			// reported.
			if (!StringUtil.isEmpty(sqls)) {
				CommonDao.execute(sqls);

			}
			result.put("success", true);
			result.put("message", "成功!");
		} catch (Exception e) {
			// Unlike the connection handler, every Exception is caught here, so an SQL failure
			// returns its stack trace in the message.
			result.put("success", false);
			result.put("message", "失敗!" + "\n" + "錯誤訊息:" + "\n" + ExceptionUtil.getStackTrace(e));
		}

		// Send response
		response.send(200, gson.toJson(result));

		// The return value is the status code
		return 0;
	}
}
