/*
 * Lists the saved data of one user's group folder under ./data. User and group come from fixed
 * positions in the raw, undecoded URI, and a user of "undefined" maps to the default "user". A
 * path that resolves outside ./data gets 404.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.SaveService;

import java.io.File;
import java.io.IOException;

import net.freeutils.httpserver.HTTPServer;

public class ListSaveDataGetContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		String requestUri = request.getURI().toString();
		// For "/a/b/c/d/e/alice/g1" the split gives "" followed by seven parts, so index 6 is
		// "alice" and index 7 is "g1"; a shorter URI throws.
		String username = requestUri.split("/")[6]; //取得“/”分隔的第七段字串作為查詢條件
		String group = requestUri.split("/")[7]; //取得“/”分隔的第八段字串作為查詢條件
		
		if ("undefined".equals(username)) {
			username = "user";
		}

		String path = "./data/" + username + "/" + group;
		String result = null;

		if (!isInsideFolder("./data", new File(path))) {
			super.send404NotFoundResponse(response);
			return 0;
		}

		// ==============================
		// call Business Service
		// ==============================
		result = SaveService.getSaveDataList(path);

		// ==============================
		// response
		// ==============================
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(200, result);

		// ==============================
		return 0;
	}

	/**
	 * Uses the same containment rule as the other handlers: canonical paths, with "./data" plus a
	 * separator as the required prefix.
	 */
	private static boolean isInsideFolder(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
}
