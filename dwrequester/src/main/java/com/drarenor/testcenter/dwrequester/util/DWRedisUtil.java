/*
 * Queries a Redis server for diagnostic data over one shared static Jedis connection. query picks
 * one of three modes from the request parameters: database-thread entries, schedule heartbeat keys
 * with their TTL, or the server's client list. Each mode first calls setHostPort with the
 * requested address and then getJedis, which opens the connection lazily. A new host or port
 * therefore drops the old connection, and the next call reconnects. The public methods that touch
 * the connection are synchronized on the class.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

public class DWRedisUtil {
  private static Jedis jedis = null;
  private static String host = null;
  private static int port = 0;

  /**
   * Caps how many thread keys get a GET and a TTL per query; keys beyond the cap are only named in
   * noQueryKeys.
   */
  private static int REDIS_MAX_QUERY_COUNT = 20; // 单次查询最多读取的key数量

  protected static final String SEPERATOR_NODE_DBTHREAD = "#";
  protected static final String REDIS_KEY_PREFIX_DB_THREAD = "dao:dbthread:";
  protected static final String REDIS_KEY_PREFIX_SCHEDULE_HEARTBEAT = "schedule:heartbeat:*";
  private static final String PATTERN_DBT_ALL = REDIS_KEY_PREFIX_DB_THREAD + "*";
  private static final String PATTERN_DBT_SINGLE = REDIS_KEY_PREFIX_DB_THREAD + "%s#%s";

  public static synchronized void setHostPort(String host, int port) {
    // The existing connection is kept only when host and port match and it is still connected.
    // Otherwise it is closed and cleared, so getJedis opens a new one to the new address.
    if (jedis != null) {
      if (DWRedisUtil.port == port && DWRedisUtil.host != null && DWRedisUtil.host.equals(host)
          && jedis.isConnected()) {
        return;
      }

      if (jedis.isConnected()) {
        jedis.disconnect();
      }
      jedis = null;

    }

    DWRedisUtil.host = host;
    DWRedisUtil.port = port;
  }

  public static synchronized Jedis getJedis() {
    if (jedis == null) {
      jedis = new Jedis(host, port);
      // The ping forces the connection open now, so an unreachable server fails here instead of on
      // the first real command.
      jedis.ping(); // 建立连接后立即ping一次
    }
    return jedis;
  }

  // One query at a time: every query shares the one static connection.
  public static synchronized Object query(Map<String, Object> params) throws Exception {
    Map<String, Object> rData = new HashMap<>();
    DWRedisUtilContext ctx = new DWRedisUtilContext(params);
    // The response is a map holding queryMode and result; an unknown mode gives a message string
    // as result rather than an exception.
    rData.put("queryMode", ctx.getQueryMode());

    Object rResult;
    int queryMode = ctx.getQueryMode();
    if (queryMode == 0) {
      rResult = queryDbtSourceInvInfo(ctx);
    } else if (queryMode == 1) {
      rResult = queryScheduleHeartbeatInfo(ctx);
    } else if (queryMode == 2) {
      rResult = queryClientList(ctx);
    } else {
      rResult = "unknow search mode = " + ctx.getQueryMode();
    }

    rData.put("result", rResult);

    return rData;
  }

  private static Object queryClientList(DWRedisUtilContext ctx) {
    Map<String, Object> clientDataMap = new LinkedHashMap<>();
    setHostPort(ctx.getHost(), ctx.getPort());
    Jedis jedis = getJedis();
    String clientList = jedis.clientList();
    // Redis CLIENT LIST output has one client per line, so count is the number of lines.
    String[] list = clientList.split("\n");

    clientDataMap.put("count", list.length);
    clientDataMap.put("list", list);

    return clientDataMap;
  }

  private static Object queryScheduleHeartbeatInfo(DWRedisUtilContext ctx) throws Exception {
    setHostPort(ctx.getHost(), ctx.getPort());
    Jedis jedis = getJedis();
    Set<String> keys = jedis.keys(REDIS_KEY_PREFIX_SCHEDULE_HEARTBEAT);
    List<Map<String, Object>> result = new ArrayList<>();
    for (String key : keys) {
      Map<String, Object> data = new HashMap<>();
      data.put("key", key);
      long ttl = jedis.ttl(key);
      data.put("ttl", ttl);

      result.add(data);
    }

    return result;
  }

  private static Object queryDbtSourceInvInfo(DWRedisUtilContext ctx) throws Exception {
    // 结果按照记录时间降序排列

    Object result;
    setHostPort(ctx.getHost(), ctx.getPort());
    Jedis jedis = getJedis();

    Set<String> keys;
    // A set gathers the keys, so an id matched by more than one pattern is fetched once.
    if (ctx.isQueryByDbtId()) {
      keys = new HashSet<>();

      for (String dbtId : ctx.getQueryDbtIds()) {
        String pattern;
        // An id containing "#" is a full node#id; a bare id like "42" becomes "dao:dbthread:*#42"
        // and matches that id on any node.
        if (dbtId.contains(SEPERATOR_NODE_DBTHREAD)) {
          pattern = REDIS_KEY_PREFIX_DB_THREAD + dbtId;
        } else {
          pattern = String.format(PATTERN_DBT_SINGLE, "*", dbtId);
        }
        keys.addAll(jedis.keys(pattern));
      }

    } else {
      keys = jedis.keys(PATTERN_DBT_ALL);
    }

    List<DWDbtSourceInvInfo> invList = new ArrayList<>();
    List<String> noQueryList = new ArrayList<>();
    int queryCount = 0;
    for (String key : keys) {
      queryCount++;

      // 超过上限的key不再查询 只记录key名
      if (queryCount > REDIS_MAX_QUERY_COUNT) {
        if (key.startsWith(REDIS_KEY_PREFIX_DB_THREAD)) {
          noQueryList.add(key.substring(REDIS_KEY_PREFIX_DB_THREAD.length())); // 去除前缀
        } else {
          noQueryList.add(key);
        }
        continue;
      }

      String value = jedis.get(key);
      long ttl = jedis.ttl(key);
      invList.add(new DWDbtSourceInvInfo(key, value, ttl));
    }

    // Sorted newest first by record time.
    invList.sort(DWRedisUtil::compareTime);

    // The result is a plain list when every key was fetched, or a map with queryList and a
    // comma-joined noQueryKeys string when the cap was hit.
    if (noQueryList.size() > 0) {
      Map<String, Object> multiResult = new LinkedHashMap<>();
      multiResult.put("queryList", invList);
      multiResult.put("noQueryKeys", String.join(",", noQueryList));

      result = multiResult;
    } else {
      result = invList;
    }

    return result;
  }

  private static int compareTime(DWDbtSourceInvInfo o1, DWDbtSourceInvInfo o2) {
    long o1Time = o1.getTime();
    long o2Time = o2.getTime();

    return Long.compare(o2Time, o1Time);
  }

  static String formatTTL(long ttl) {
    // Negative Redis TTLs (-1 for no expiry, -2 for a missing key) are returned as the bare
    // number.
    if (ttl < 0) {
      return String.valueOf(ttl);
    }

    long millsecond = ttl * 1000;
    // Hours are not wrapped at 24: 3725 seconds gives "01:02:05" and 90000 seconds gives
    // "25:00:00".
    return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millsecond),
        TimeUnit.MILLISECONDS.toMinutes(millsecond) % TimeUnit.HOURS.toMinutes(1),
        TimeUnit.MILLISECONDS.toSeconds(millsecond) % TimeUnit.MINUTES.toSeconds(1));
  }
}
