/*
 * Deletes one saved document from ./data, addressed by user, group and document id in the URL
 * path. The document must resolve inside ./data and exist, or the reply is 404. A failed delete
 * raises an IOException instead of a reply.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer;

public class SaveDeleteContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		// Decoding happens before splitting, so an encoded "/" inside a segment becomes a
		// separator and shifts the indexes below.
		String requestUri = URLDecoder.decode(request.getURI().toString(), "UTF-8");
		String username = requestUri.split("/")[5]; //取得“/”分隔的第六段字串作為查詢條件
		String group = requestUri.split("/")[6]; //取得“/”分隔的第七段字串作為查詢條件
		// The id is cut at the first "?", so "doc1.json?x=1" yields "doc1.json".
		String documentId = requestUri.split("/")[7].split("\\?")[0]; //取得“/”分隔的第八段字串作為查詢條件
		
		if ("undefined".equals(username)) {
			username = "user";
		}

		String path = "./data/" + username + "/" + group + "/" + documentId;

		// ==============================
		// validate
		// ==============================
		File file = new File(path);

		if (!isInsideFolder("./data", file) || !file.exists()) {
			super.send404NotFoundResponse(response);
			return 0;
		}

		// ==============================
		// call Business Service
		// ==============================
		if (!file.delete()) {
			// File.delete also returns false for a directory that still holds entries.
			throw new IOException("can't delete -> " + path);
		}

		// ==============================
		// response
		// ==============================
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(200, "OK");

		// ==============================
		// DWTODO : delete 時, 使用者是否有權限可以進行刪除
		// ==============================

		return 0;
	}

	private static boolean isInsideFolder(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
}
