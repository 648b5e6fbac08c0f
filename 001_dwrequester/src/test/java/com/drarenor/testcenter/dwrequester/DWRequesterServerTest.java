package com.drarenor.testcenter.dwrequester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DWRequesterServerTest {
	private static final String USER = "server-test-user";

	@BeforeAll
	static void start() throws Exception {
		DWRequesterServer.serverStart();
	}

	@AfterAll
	static void stop() throws Exception {
		DWRequesterServer.serverStop();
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
		assertEquals(404, TestHttp.send("GET", "/testcenter/views/dwrequester/..%2F..%2F..%2F..%2Fconfig", null).status);
	}

	@Test
	void savedDocumentLifecycle() throws Exception {
		String document = "/testcenter/rs/save/data/" + USER + "/group1/doc1";
		assertEquals(200, TestHttp.send("POST", document, "{\"a\":1}").status);
		assertEquals(409, TestHttp.send("POST", document, "{\"a\":2}").status);
		assertTrue(TestHttp.send("GET", document, null).body.contains("\"a\": 1"));

		assertEquals(200, TestHttp.send("PUT", document + "?format=0", "{\"b\":2}").status);
		assertEquals("{\"b\":2}", TestHttp.send("GET", document, null).body);
		assertEquals("[{\"documentId\":\"doc1\"}]", TestHttp.send("GET", "/testcenter/rs/save/list/data/" + USER + "/group1", null).body);

		File subGroup = new File("./data/" + USER + "/group1/sub1");
		subGroup.mkdirs();
		FileUtils.writeStringToFile(new File(subGroup, "doc1"), "{\"s\":1}", "UTF-8");
		new File("./data/" + USER + "/group1/sub2").mkdirs();
		assertEquals("{\"sub1\":{\"s\":1}}", TestHttp.send("GET", document + "?extensionQuery=1", null).body);

		assertEquals(200, TestHttp.send("DELETE", document, null).status);
		assertEquals(404, TestHttp.send("GET", document, null).status);
	}

	@Test
	void proxySendsGetAndPostWithParameters() throws Exception {
		String document = "/testcenter/rs/save/data/" + USER + "/proxy/doc";
		TestHttp post = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"POST\",\"url\":\"" + TestHttp.url(document)
				+ "\",\"parameters\":[{\"name\":\"x\",\"value\":\"1\"}]}");
		assertEquals(200, post.status);
		assertEquals("OK", post.body);

		TestHttp get = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"GET\",\"url\":\"" + TestHttp.url(document)
				+ "\",\"parameters\":[{\"name\":\"unused\",\"value\":\"2\"}]}");
		assertEquals(200, get.status);
		assertTrue(get.body.contains("\"x\": \"1\""));

		TestHttp missing = TestHttp.send("POST", "/testcenter/rs/proxy", "{\"httpMethod\":\"GET\",\"url\":\"" + TestHttp.url(document + "-none") + "\"}");
		assertEquals(404, missing.status);
	}
}
