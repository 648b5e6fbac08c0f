/*
 * Tests the running DWRequesterServer end to end over HTTP, with every request going through
 * TestHttp. The server is started once before all tests and stopped after them, so all tests share
 * one instance and one port. The tests cover the redirect to the home page, refusal of an encoded
 * path climbing out of the views folder, the saved-document lifecycle on disk, and the proxy
 * endpoint. Proxy tests also check the passed-through status, sockets left open, and a certificate
 * the proxy does not know.
 */
package com.drarenor.testcenter.dwrequester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.freeutils.httpserver.HTTPServer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DWRequesterServerTest {
	/**
	 * Folder under ./data that the document and proxy tests write into; stop deletes it, so it
	 * must not name data that should survive.
	 */
	private static final String USER = "server-test-user";

	/**
	 * Runs once for the class, so document state carries across tests that share USER.
	 */
	@BeforeAll
	static void start() throws Exception {
		DWRequesterServer.serverStart();
	}

	@AfterAll
	static void stop() throws Exception {
		DWRequesterServer.serverStop();
		// Also removes the sub1 and sub2 folders that savedDocumentLifecycle writes straight to
		// disk, not through the server.
		FileUtils.deleteDirectory(new File("./data/" + USER));
	}

	@Test
	void homepageIsReachedFromTestcenter() throws Exception {
		TestHttp redirect = TestHttp.send("GET", "/testcenter", null);
		assertEquals(302, redirect.status);
		TestHttp page = TestHttp.send("GET", redirect.location, null);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/testcenter/rs/proxy"));
	}

	@Test
	void pageOutsideTheViewsFolderIsNotFound() throws Exception {
		// Each %2F is an encoded slash, so the path decodes to four "../" steps; the server must
		// answer 404 rather than serve the file.
		assertEquals(404, TestHttp.send("GET", "/testcenter/views/dwrequester/..%2F..%2F..%2F..%2Fconfig", null).status);
	}

	@Test
	void savedDocumentLifecycle() throws Exception {
		String document = "/testcenter/rs/save/data/" + USER + "/group1/doc1";
		assertEquals(200, TestHttp.send("POST", document, "{\"a\":1}").status);
		// The second POST to an existing document is refused with 409, and the GET below still
		// shows the first body, pretty-printed by the server as "a": 1.
		assertEquals(409, TestHttp.send("POST", document, "{\"a\":2}").status);
		assertTrue(TestHttp.send("GET", document, null).body.contains("\"a\": 1"));

		// With format=0 the body is stored as sent, which is why the next GET matches the compact
		// text exactly.
		assertEquals(200, TestHttp.send("PUT", document + "?format=0", "{\"b\":2}").status);
		assertEquals("{\"b\":2}", TestHttp.send("GET", document, null).body);
		assertEquals("[{\"documentId\":\"doc1\"}]", TestHttp.send("GET", "/testcenter/rs/save/list/data/" + USER + "/group1", null).body);

		// Written directly to disk: sub1 holds its own doc1, while sub2 has none.
		File subGroup = new File("./data/" + USER + "/group1/sub1");
		subGroup.mkdirs();
		FileUtils.writeStringToFile(new File(subGroup, "doc1"), "{\"s\":1}", "UTF-8");
		new File("./data/" + USER + "/group1/sub2").mkdirs();
		// The extensionQuery result is keyed by subfolder and only includes subfolders holding a
		// document of the same name, so sub2 is left out.
		assertEquals("{\"sub1\":{\"s\":1}}", TestHttp.send("GET", document + "?extensionQuery=1", null).body);

		assertEquals(200, TestHttp.send("DELETE", document, null).status);
		assertEquals(404, TestHttp.send("GET", document, null).status);
	}

	@Test
	void proxySendsGetAndPostWithParameters() throws Exception {
		String document = "/testcenter/rs/save/data/" + USER + "/proxy/doc";
		// The proxied POST to the save endpoint creates the document from its parameters; the GET
		// below finds x stored as "1".
		TestHttp post = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"POST\",\"url\":\"" + TestHttp.url(document)
				+ "\",\"parameters\":[{\"name\":\"x\",\"value\":\"1\"}]}");
		assertEquals(200, post.status);
		assertEquals("OK", post.body);

		TestHttp get = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"GET\",\"url\":\"" + TestHttp.url(document)
				+ "\",\"parameters\":[{\"name\":\"unused\",\"value\":\"2\"}]}");
		assertEquals(200, get.status);
		assertTrue(get.body.contains("\"x\": \"1\""));

		// A 404 from the target comes back unchanged as the proxy's own status.
		TestHttp missing = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"GET\",\"url\":\"" + TestHttp.url(document + "-none") + "\"}");
		assertEquals(404, missing.status);
	}

	@Test
	void proxyLeavesNoConnectionOpen() throws Exception {
		String proxied = "{\"httpMethod\":\"GET\",\"url\":\"" + TestHttp.url("/testcenter/rs/save/list/data/" + USER + "/none") + "\"}";
		// Twenty proxied calls must not leave twenty sockets behind. The margin of 10 allows for
		// unrelated sockets, and the loop waits up to 50 × 100 ms = 5 s for closing sockets to go
		// away.
		long before = openSockets();
		for (int i = 0; i < 20; i++) {
			assertEquals(200, TestHttp.send("POST", "/testcenter/rs/proxy", proxied).status);
		}
		for (int wait = 0; wait < 50 && openSockets() >= before + 10; wait++) {
			Thread.sleep(100);
		}
		assertTrue(openSockets() < before + 10);
	}

	private static long openSockets() throws Exception {
		// Reads the file descriptors through /proc, so this only works on Linux; each entry is a
		// symbolic link.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(DWRequesterServerTest::isSocket).count();
		}
	}

	/**
	 * A socket descriptor links to "socket:[inode]". A descriptor that closes between listing and
	 * reading throws, and counts as not a socket.
	 */
	private static boolean isSocket(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString().startsWith("socket:");
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void proxyRefusesAnUntrustedCertificate(@TempDir Path dir) throws Exception {
		String keystore = dir.resolve("self-signed.p12").toString();
		// Uses the keytool of the running JDK to make a self-signed localhost key pair in a PKCS12
		// store; an exit code of 0 means the store exists.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore,
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Key managers only; passing null trust managers and null randomness keeps the JDK
		// defaults.
		tls.init(keyManagers.getKeyManagers(), null, null);

		int port;
		// Opening on port 0 gets a free port from the system, which is released again for
		// HTTPServer to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HTTPServer https = new HTTPServer(port);
		https.setServerSocketFactory(tls.getServerSocketFactory());
		// Answers "reached" on every path, so that text in the proxy reply would mean the TLS
		// handshake with the self-signed certificate succeeded.
		https.getVirtualHost(null).addContext("/", (request, response) -> {
			response.send(200, "reached");
			return 0;
		});
		https.start();
		try {
			TestHttp proxied = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"GET\",\"url\":\"https://localhost:" + port + "/\"}");
			// The proxy must fail with 500 and never relay the target's body.
			assertEquals(500, proxied.status);
			assertFalse(proxied.body.contains("reached"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			https.stop();
		}
	}
}
