/*
 * Runs the tool's local HTTP service: serverStart reads the port from the config file, builds a
 * jlhttp server, registers the redirect, view, resource, proxy, save and metadata handlers by path
 * and HTTP method, then starts it. The application entry point only opens the console. Starting
 * and stopping go through the static serverStart and serverStop, which share the one server field.
 */
package com.drarenor.testcenter.dwrequester;

import com.drarenor.testcenter.dwrequester.context.DWHttpProxyContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWRequsterViewContextHandler;
import com.drarenor.testcenter.dwrequester.context.DWResourceServiceContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.ListSaveDataGetContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SaveDeleteContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SaveGetContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SavePostContextHandler;
import com.drarenor.testcenter.dwrequester.context.save.SavePutContextHandler;
import com.drarenor.testcenter.dwrequester.gui.DWRequesterConsole;
import com.drarenor.testcenter.dwrequester.metadata.ConnectionDataBaseContextHandler;
import com.drarenor.testcenter.dwrequester.metadata.ExecuteSQLsContextHandler;
import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.freeutils.httpserver.HTTPServer;

public class DWRequesterServer {
	private static final String CONFIG_FILE = "./config/config.properties";
	private static final String HOMEPAGE_PATH = "/testcenter/views/dwrequester/index";

	/**
	 * Holds the server made by the latest serverStart; serverStop stops it and sets this back to
	 * null, so a second stop does nothing.
	 */
	private static HTTPServer server = null;

	public static void main(String[] args) throws Exception {
		new DWRequesterConsole().initial();
	}

	/**
	 * A stopped jlhttp server can not be started again, so every start builds a new one.
	 */
	public static void serverStart() throws Exception {
		// The port is read again from the config file on each start, so an edited port takes
		// effect at the next start. A non-numeric value makes parseInt throw before any server
		// exists.
		server = new HTTPServer(Integer.parseInt(getPort()));
		// The handlers are registered on the default virtual host.
		HTTPServer.VirtualHost host = server.getVirtualHost(null);
		host.addContext("/testcenter", new HTTPServer.ContextHandler() {
			@Override
			public int serve(HTTPServer.Request request, HTTPServer.Response response) throws IOException {
				// Sends a temporary redirect to the view page; returning 0 tells jlhttp the
				// response is already sent.
				response.redirect(HOMEPAGE_PATH, false);
				return 0;
			}
		}, "GET");
		host.addContext("/testcenter/views/dwrequester", new DWRequsterViewContextHandler(), "GET");
		host.addContext("/testcenter/rs", new DWResourceServiceContextHandler(), "POST");
		host.addContext("/testcenter/rs/proxy", new DWHttpProxyContextHandler(), "POST");
		// The same path is registered once per method, and jlhttp picks the handler by the request
		// method, so each verb on /testcenter/rs/save/data reaches its own handler.
		host.addContext("/testcenter/rs/save/data", new SaveGetContextHandler(), "GET");
		host.addContext("/testcenter/rs/save/data", new SavePostContextHandler(), "POST");
		host.addContext("/testcenter/rs/save/data", new SavePutContextHandler(), "PUT");
		host.addContext("/testcenter/rs/save/data", new SaveDeleteContextHandler(), "DELETE");
		host.addContext("/testcenter/rs/save/list", new ListSaveDataGetContextHandler(), "GET");
		host.addContext("/testcenter/rs/metadata/connect", new ConnectionDataBaseContextHandler(), "POST");
		host.addContext("/testcenter/rs/metadata/execute", new ExecuteSQLsContextHandler(), "POST");
		// Every context is added before start, so the server never runs without them.
		server.start();
	}

	public static void serverStop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static String getPort() throws Exception {
		Properties properties = new Properties();
		// The stream is closed by try-with-resources even when load fails.
		try (InputStream istream = LocalResourceUtil.getOuterFileAsInputStream(CONFIG_FILE)) {
			properties.load(istream);
		}
		// The value is trimmed so spaces around the number still parse. If the port key is
		// missing, getProperty returns null and trim throws.
		return properties.getProperty("port").trim();
	}
}
