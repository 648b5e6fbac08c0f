/*
 * Runs one of two services chosen by request path, passing the JSON request body as its
 * parameters. Whatever the service returns is wrapped in a {"response": ...} object and sent as
 * plain text with status 200. Any failure is printed and rethrown as an IOException.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.drarenor.testcenter.dwrequester.analyzer.DWLogAnalyzer;
import com.drarenor.testcenter.dwrequester.util.DWRedisUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

public class DWResourceServiceContextHandler extends DWBaseContextHandler {
	
	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {

		try {
			// ==============================
			// 提供特別服務
			// ==============================
			String requestUri = request.getURI().toString().toLowerCase();
			// The URI is lower-cased first, so the route match below ignores case:
			// "/TestCenter/RS/DWLog/Analyze" becomes "dwlog/analyze".
			String resourceUri = requestUri.replace("/testcenter/rs/", "");

			String value = super.getBodyAsString(request);

			// ==============================
			// 使用gson轉換物件
			// ==============================
			Gson gson = new Gson(); // 利用gson把json轉成物件
			// The whole map goes to the chosen service unchanged; this handler reads none of its
			// keys.
			Map<String, Object> parameters = gson.fromJson(value, Map.class);

			// ==============================
			// 執行服務
			// ==============================
			Object result = null;
			
			/**
			 * 分析 log
			 */
			if (resourceUri.equals("dwlog/analyze")) {
				result = analyze(parameters);
			} 
			/**
			 * 查詢 redis 中取得對應的 key & field data
			 */
			else if(resourceUri.equals("dwredis/query")){
				result = redisQuery(parameters);
			}

			// ==============================
			// 標準化 response 格式
			// ==============================
			Map<String, Object> standardResult = new HashMap<String, Object>();
			// A path that matches neither route leaves result null, and Gson drops null fields by
			// default, so the reply body is then "{}", still with status 200.
			standardResult.put("response", result);
			value = gson.toJson(standardResult);

			// ==============================
			// response
			// ==============================
			response.getHeaders().add("Content-Type", "text/plain");
			response.send(200, value);

			System.out.println("...處理完成, 回應結果...");
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping turns any checked or runtime failure into the single IOException that this
			// method throws.
			throw new IOException(e);
		}

		return 0;
	}
	
	private Object analyze(Map<String, Object> parameters) throws Exception {
		return DWLogAnalyzer.analyze(parameters);
	}
	
	private Object redisQuery(Map<String, Object> parameters) throws Exception{
		return DWRedisUtil.query(parameters);
	}
	
}
