/*
 * Tests DWRedisUtil.query against a real Redis server. A separate Jedis connection seeds keys
 * under dao:dbthread: and schedule:heartbeat: and deletes those keys before and after each test.
 * The query helper packs mode, host, port and optional dbtIds into the parameter map and returns
 * the reply's result entry. Mode 0 reads dbthread records, mode 1 heartbeats with their TTLs and
 * mode 2 the server's client list; other modes return a message.
 */
package com.drarenor.testcenter.dwrequester.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs a Redis server on this machine (REDIS_PORT, 6379 by default), as .ci/run starts it.
 */
public class DWRedisUtilTest {
	private static final String HOST = "localhost";
	/**
	 * Parsed when the class loads, so a non-numeric REDIS_PORT makes every test in the class fail.
	 */
	private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379"));

	private Jedis jedis;

	@BeforeEach
	void connect() {
		jedis = new Jedis(HOST, PORT);
		clean();
	}

	@AfterEach
	void disconnect() {
		clean();
		jedis.close();
	}

	/**
	 * Only keys with these two prefixes are removed, so other data on the server is left as it is.
	 */
	private void clean() {
		for (String key : jedis.keys("dao:dbthread:*")) {
			jedis.del(key);
		}
		for (String key : jedis.keys("schedule:heartbeat:*")) {
			jedis.del(key);
		}
	}

	/**
	 * time is inserted without quotes, so passing a quoted string produces a record whose time is
	 * not a number.
	 */
	private static String record(String userId, Object time) {
		return "{\"userId\":\"" + userId + "\",\"programCode\":\"P1\",\"sourceInvModule\":\"crm\",\"sourceInvService\":\"Customer\","
				+ "\"sourceInvMethod\":\"get\",\"time\":" + time + "}";
	}

	@SuppressWarnings("unchecked")
	private static Object query(int queryMode, String dbtIds) throws Exception {
		Map<String, Object> params = new HashMap<>();
		// Numbers go in as Double, the type Gson gives for JSON numbers; the thread test passes
		// Integer, so query must accept both.
		params.put("queryMode", (double) queryMode);
		params.put("host", HOST);
		params.put("port", (double) PORT);
		if (dbtIds != null) {
			params.put("dbtIds", dbtIds);
		}
		return ((Map<String, Object>) DWRedisUtil.query(params)).get("result");
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode0ListsDbThreadRecordsNewestFirst() throws Exception {
		jedis.setex("dao:dbthread:node1#7", 600, record("old", 1000L));
		jedis.setex("dao:dbthread:node1#8", 600, record("new", 2000L));
		jedis.set("dao:dbthread:node2#9", "not a record");

		List<DWDbtSourceInvInfo> records = (List<DWDbtSourceInvInfo>) query(0, null);
		// Sorted newest first: new (2000) comes before old (1000), then the unparsable value,
		// whose time counts as 0.
		assertEquals(3, records.size());
		assertEquals("new", records.get(0).getUserId());
		assertEquals("Customer", records.get(0).getSourceInvService());
		assertEquals("old", records.get(1).getUserId());
		assertEquals("can not be parsed!", records.get(2).getUserId());
		assertEquals(0, records.get(2).getTime());
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode0NamesTheKeysPastTwenty() throws Exception {
		for (int i = 0; i < 22; i++) {
			jedis.set("dao:dbthread:node1#" + i, record("u" + i, i));
		}
		Map<String, Object> result = (Map<String, Object>) query(0, null);
		// With 22 keys only 20 records come back; the result turns into a map whose noQueryKeys
		// lists the other 2 comma-joined, without the dao:dbthread: prefix.
		assertEquals(20, ((List<?>) result.get("queryList")).size());
		String[] noQueryKeys = ((String) result.get("noQueryKeys")).split(",");
		assertEquals(2, noQueryKeys.length);
		assertTrue(noQueryKeys[0].startsWith("node1#"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode0ListsOnlyTheGivenDbtIds() throws Exception {
		jedis.set("dao:dbthread:node1#7", record("seven", 1));
		jedis.set("dao:dbthread:node1#8", record("eight", 2));
		jedis.set("dao:dbthread:node2#8", record("other", 3));
		jedis.set("dao:dbthread:node1#9", record("nine", 4));

		// Blanks and the empty trailing item are ignored. A bare 7 selects node1#7, while node1#8
		// does not pull in node2#8. eight (time 2) sorts before seven (time 1).
		List<DWDbtSourceInvInfo> records = (List<DWDbtSourceInvInfo>) query(0, " 7 , node1#8,");
		assertEquals(2, records.size());
		assertEquals("eight", records.get(0).getUserId());
		assertEquals("seven", records.get(1).getUserId());
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode1ListsHeartbeatsWithTheirTtl() throws Exception {
		jedis.setex("schedule:heartbeat:jobA", 120, "1");
		List<Map<String, Object>> heartbeats = (List<Map<String, Object>>) query(1, null);
		assertEquals(1, heartbeats.size());
		assertEquals("schedule:heartbeat:jobA", heartbeats.get(0).get("key"));
		// ttl is a Long and is positive for a key set with an expiry.
		assertTrue((Long) heartbeats.get(0).get("ttl") > 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode2ListsTheClients() throws Exception {
		Map<String, Object> clients = (Map<String, Object>) query(2, null);
		int count = (Integer) clients.get("count");
		// At least two clients are expected: this test's own Jedis connection and the one the
		// query uses.
		assertTrue(count >= 2);
		assertEquals(count, ((String[]) clients.get("list")).length);
	}

	@Test
	@SuppressWarnings("unchecked")
	void queriesFromTwoThreadsOnTwoHostNamesEachGetTheirAnswers() throws Exception {
		// Set without an expiry so the key lasts through all 400 queries.
		jedis.set("schedule:heartbeat:jobA", "1");
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Integer>> answers = new ArrayList<>();
		for (String host : new String[] { HOST, "127.0.0.1" }) {
			answers.add(pool.submit(() -> {
				Map<String, Object> params = new HashMap<>();
				params.put("queryMode", 1);
				params.put("host", host);
				params.put("port", PORT);
				int found = 0;
				for (int i = 0; i < 200; i++) {
					found += ((List<?>) ((Map<String, Object>) DWRedisUtil.query(params)).get("result")).size();
				}
				return found;
			}));
		}
		pool.shutdown();
		for (Future<Integer> answer : answers) {
			// Each thread must see the single heartbeat in all 200 of its calls, so a lost answer
			// or one crossed with the other thread's query changes the sum. The 60-second limit
			// fails the test instead of letting it hang.
			assertEquals(200, answer.get(60, TimeUnit.SECONDS).intValue());
		}
	}

	@Test
	void unknownModeAndUnreachableServer() throws Exception {
		// An unknown mode returns the message as the result instead of throwing.
		assertEquals("unknow search mode = 4", query(4, null));

		Map<String, Object> params = new HashMap<>();
		params.put("queryMode", 1);
		params.put("host", HOST);
		// Nothing is expected to listen on port 1, and query passes the failed connection on as an
		// exception.
		params.put("port", 1);
		assertThrows(Exception.class, () -> DWRedisUtil.query(params));
	}

	@Test
	void keyAndRecordRules() {
		// Without the dao:dbthread: prefix the whole key becomes node and dbtId holds a fixed
		// message, yet the record itself is still read.
		DWDbtSourceInvInfo noPrefix = new DWDbtSourceInvInfo("other:key", record("u", 5), -1);
		JsonObject json = new Gson().toJsonTree(noPrefix).getAsJsonObject();
		assertEquals("other:key", json.get("node").getAsString());
		assertEquals("can not be parsed, the format is not valid!", json.get("dbtId").getAsString());
		assertEquals(5, noPrefix.getTime());

		// A quoted time marks a time error and keeps the raw text without its quotes; time stays 0
		// while the other fields still parse.
		DWDbtSourceInvInfo badTime = new DWDbtSourceInvInfo("dao:dbthread:node1#7", record("u", "\"soon\""), 90);
		assertTrue(badTime.isTimeError());
		assertEquals("soon", badTime.getErrorTimeValue());
		assertEquals(0, badTime.getTime());
		assertEquals("u", badTime.getUserId());
	}
}
