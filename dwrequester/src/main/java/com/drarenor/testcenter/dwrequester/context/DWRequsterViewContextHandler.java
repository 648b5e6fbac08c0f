/*
 * Serves a named HTML page from a folder on disk. The page name is taken from the request path and
 * mapped to name/name.html under BASE_PAGE_PATH. The path is checked to stay inside that folder
 * before the file is read, and a page that is outside, missing or empty gets 404.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import net.freeutils.httpserver.HTTPServer;

public class DWRequsterViewContextHandler extends DWBaseContextHandler {
	private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8;";
	private static final String BASE_PAGE_PATH = "./WebContent/views/dwrequester/html/";
	
	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		try {
			String requestUri = URLDecoder.decode(request.getURI().toString(), "UTF-8");
			System.out.println("DWContextHandler -> requestUri = " + requestUri);
			
			// Splitting "/a/b/c/home/x" gives ["", "a", "b", "c", "home", "x"], so index 4 is
			// "home"; a path with fewer parts throws, and the catch below logs the exception and
			// rethrows it.
			String pageName = requestUri.split("/")[4];
			String pagePath = BASE_PAGE_PATH + pageName + "/" + pageName + ".html";
			if (!isInsideFolder(BASE_PAGE_PATH, new File(pagePath))) {
				super.send404NotFoundResponse(response);
				return 0;
			}
			//讀取對應html page file
			String content = LocalResourceUtil.getOuterFileAsString(pagePath);
			
			//==============================
			//response
			//==============================		
			if(content == null || content.isEmpty()) {
				super.send404NotFoundResponse(response);
			}else {
				response.getHeaders().add("Content-Type", HTML_CONTENT_TYPE);
				response.send(200, content);
			}
			
			return 0;
		}catch(Exception e) {
			System.out.println("DWContextHandler failed!");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Compares canonical paths, in which "." and ".." segments are resolved, and requires the base
	 * plus a separator as prefix, so neither the base folder itself nor a sibling such as "htmlX"
	 * counts as inside.
	 */
	private static boolean isInsideFolder(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
}
