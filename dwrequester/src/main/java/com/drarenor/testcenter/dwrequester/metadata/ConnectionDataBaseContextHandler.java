/*
 * Tests a database login sent as JSON and replies with the table list. The body's url, schema, id
 * and password build a MySQL JDBC URL, which is passed to CommonDao.setConnection before
 * CommonDao.getTableNames is read. When no other exception escapes, the reply is HTTP 200 with a
 * JSON success flag and message. It also carries tableNames on success or the stack trace on an
 * SQLException.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.util.ExceptionUtil;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class ConnectionDataBaseContextHandler extends DWBaseContextHandler {

	Gson gson = new Gson();

	@SuppressWarnings("unchecked")
	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {

		// Get body as string
		String requestBody = super.getBodyAsString(request);

		// Convert to Map object
		Map<String, String> connectionDatabaseInfo = gson.fromJson(requestBody, Map.class);

		// Parse response
		Map<String, Object> result = new HashMap<>();

		// Check whether connect to database is success
		String url = connectionDatabaseInfo.get("url");
		String schema = connectionDatabaseInfo.get("schema");
		String id = connectionDatabaseInfo.get("id");
		String password = connectionDatabaseInfo.get("password");
		String dbConnectionUrl = "jdbc:mysql://" + url + "/" + schema + "?connectTimeout=5000";
		try {

			// Try connect to database
			CommonDao.setConnection(dbConnectionUrl, schema, id, password);
			List<String> tableNames = CommonDao.getTableNames();
			result.put("success", true);
			result.put("message", "連線成功");
			result.put("tableNames", tableNames);
		} catch (SQLException e) {
			// Only SQLException is caught here; any other exception leaves the handler without
			// this method sending a reply.
			result.put("success", false);
			result.put("message", "連線失敗!" + "\n" + "錯誤訊息:" + "\n" + ExceptionUtil.getStackTrace(e));
		}

		// Send response
		response.send(200, gson.toJson(result));

		// The return value is the status code
		return 0;

	}
}
