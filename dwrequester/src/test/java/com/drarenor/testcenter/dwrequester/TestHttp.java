/*
 * Sends one request to the locally running DWRequesterServer and keeps its status, body text and
 * Location header in a result object that cannot be changed. The server test makes every request
 * through send.
 */
package com.drarenor.testcenter.dwrequester;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Test helper: one HTTP request to the server DWRequesterServer started, answered as status and
 * body, redirects not followed.
 */
public class TestHttp {
	public final int status;
	public final String body;
	/**
	 * null when the response has no Location header.
	 */
	public final String location;

	private TestHttp(int status, String body, String location) {
		this.status = status;
		this.body = body;
		this.location = location;
	}

	public static String url(String path) throws Exception {
		// The port is read from the server on each call, so the server must already be started.
		return "http://localhost:" + DWRequesterServer.getPort() + path;
	}

	public static TestHttp send(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		// Asks the server to close each connection after its response, so keep-alive reuse does
		// not hold sockets that proxyLeavesNoConnectionOpen would count.
		connection.setRequestProperty("Connection", "close");
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx, so the error stream is read
		// instead. That stream can be null with no body, which gives "".
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return new TestHttp(status, text, connection.getHeaderField("Location"));
	}
}
