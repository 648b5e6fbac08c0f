/*
 * Adapts jlhttp's serve to subclasses, whose DWContextHandler may throw any exception. Because
 * serve may only declare IOException, other exceptions are wrapped in one. Shared helpers read the
 * request body as text and send plain-text 404 and 409 answers.
 */
package com.drarenor.testcenter.dwrequester.context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.freeutils.httpserver.HTTPServer;

import org.apache.commons.io.IOUtils;

/**
 * Base of every context: the subclass answers the request in DWContextHandler, whose return value
 * is handed to jlhttp (0 when the response has been sent).
 */
public abstract class DWBaseContextHandler implements HTTPServer.ContextHandler {

	@Override
	public int serve(HTTPServer.Request request, HTTPServer.Response response) throws IOException {
		try {
			return DWContextHandler(request, response);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	protected abstract int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception;

	protected String getBodyAsString(HTTPServer.Request request) throws IOException {
		// Reads the whole body into memory and decodes it as UTF-8, whatever charset the request
		// declares.
		return IOUtils.toString(request.getBody(), StandardCharsets.UTF_8);
	}

	protected void send404NotFoundResponse(HTTPServer.Response response) throws IOException {
		// The header is added before send, since send writes the headers with the status.
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(404, "Not Found");
	}

	protected void send409ConflictResponse(HTTPServer.Response response) throws IOException {
		response.getHeaders().add("Content-Type", "text/plain");
		response.send(409, "Conflict");
	}
}
