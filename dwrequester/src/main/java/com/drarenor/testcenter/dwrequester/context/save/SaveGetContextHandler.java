/*
 * Returns saved data for a user, group and document id taken from the decoded URL path. With the
 * query parameter extensionQuery=1 it asks SaveService for the matching files within the group
 * folder; otherwise it returns the single file at that path. Both branches reply 404 when the
 * target resolves outside ./data, and the single-file branch also does so when the file is
 * missing.
 */
package com.drarenor.testcenter.dwrequester.context.save;

import com.drarenor.testcenter.dwrequester.context.DWBaseContextHandler;
import com.drarenor.testcenter.dwrequester.service.LocalSaveService;
import com.drarenor.testcenter.dwrequester.service.SaveService;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class SaveGetContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		String requestUri = URLDecoder.decode(request.getURI().toString(), "UTF-8");
		String username = requestUri.split("/")[5]; //取得“/”分隔的第六段字串作為查詢條件
		String group = requestUri.split("/")[6]; //取得“/”分隔的第七段字串作為查詢條件
		String documentId = requestUri.split("/")[7].split("\\?")[0]; //取得“/”分隔的第八段字串作為查詢條件

		if ("undefined".equals(username)) {
			username = "user";
		}

		String value = null;

		// queryString轉Map
		Map<String, String> queryStringMap = LocalSaveService.queryStringToMap(request);
		// An absent parameter gives null here, and null selects the single-file branch.
		String extensionQuery = queryStringMap.get("extensionQuery");
		
		if("1".equals(extensionQuery)) {
			// directory
			StringBuffer path = new StringBuffer();
			// Builds "./data/<user>/<group>/" with the platform separator and a trailing one; the
			// containment check below adds documentId to it, but the service receives the folder
			// and the id separately.
			path.append(".").append(File.separator).append("data").append(File.separator).append(username)
					.append(File.separator).append(group).append(File.separator);

			// This branch checks only that the path stays inside ./data; whether the document
			// exists is not tested here.
			if (!isInsideFolder("./data", new File(path.toString(), documentId))) {
				super.send404NotFoundResponse(response);
				return 0;
			}

			// ==============================
			// call Business Service
			// ==============================

			// 依子群組目錄取得 documentId 對應的檔案資料
			value = SaveService.getSubGroupFilesContext(path.toString(), group, documentId);
		}else {
			// ==============================
			// validate
			// ==============================
			File file = new File("./data/" + username + "/" + group + "/" + documentId);

			if (!isInsideFolder("./data", file) || !file.exists()) {
				super.send404NotFoundResponse(response);
				return 0;
			}

			// ==============================
			// call Business Service
			// ==============================
			value = SaveService.getSingleFileContext("./data/" + username + "/" + group + "/" + documentId);
		}

		// ==============================
		// response
		// ==============================
		response.getHeaders().add("Content-Type", "text/plain");
		// Both branches send the service's text with status 200.
		response.send(200, value);

		return 0;
	}

	private static boolean isInsideFolder(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
}
