/*
 * Wraps one database-thread entry read from Redis. It splits the key into node and thread id,
 * formats the remaining TTL, and parses the stored value into a DWSourceInvInfo. If the value
 * cannot be parsed, a flag is set and the getters fall back to an error text, a zero time or a
 * time error, so callers can still list and sort the entry. The formatted record time is computed
 * once, in the constructor.
 */
package com.drarenor.testcenter.dwrequester.util;

import com.drarenor.app.service.DWSourceInvInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DWDbtSourceInvInfo {
  private String node;
  private String dbtId;

  private String recTime;
  private String rawString;

  /**
   * Set only in the constructor when DWSourceInvInfo.create throws; while it is true,
   * sourceInvInfo is not read by any getter.
   */
  private boolean invalidRawString;

  // 格式化后的剩余存活时间(TTL)
  private String remainingTime;

  /**
   * transient keeps the parsed object out of Java serialization; its data is reached through the
   * delegating getters.
   */
  private transient DWSourceInvInfo sourceInvInfo;

  public DWDbtSourceInvInfo(String dbtRedisKey, String rawString, long ttl) {
    this.rawString = rawString;
    this.remainingTime = DWRedisUtil.formatTTL(ttl);

    // 解析node和dbtId
    this.parseNodeAndDbtId(dbtRedisKey);

    try {
      this.sourceInvInfo = DWSourceInvInfo.create(rawString);
    } catch (Exception e) {
      // 无法解析时只做标记
      this.invalidRawString = true;
    }

    // This call must run after parsing, because it reads invalidRawString and sourceInvInfo.
    this.buildRecTime();

  }

  public String getRawStringErrorInfo() {
    return "can not be parsed!";
  }

  public String getUserId() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getUserId();
  }

  public String getProgramCode() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getProgramCode();
  }

  public String getSourceInvModule() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getSourceInvModule();
  }

  public String getSourceInvService() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getSourceInvService();
  }

  public String getSourceInvMethod() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getSourceInvMethod();
  }

  public long getTime() {
    // Unparsable entries report time 0, which puts them last when DWRedisUtil sorts newest first.
    return this.invalidRawString ? 0 : this.sourceInvInfo.getTime();
  }

  public boolean isTimeError() {
    return this.invalidRawString || this.sourceInvInfo.isTimeError();
  }

  public String getErrorTimeValue() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.getErrorTimeValue();
  }

  @Override
  public String toString() {
    return this.invalidRawString ? this.getRawStringErrorInfo() : this.sourceInvInfo.toString();
  }

  // 根据dbtRedisKey解析node和dbtId, 约定的格式为node#dbtId
  // 注意不是以dao:dbthread:开头的key一概识别为node
  private void parseNodeAndDbtId(String dbtRedisKey) {
    if (!dbtRedisKey.startsWith(DWRedisUtil.REDIS_KEY_PREFIX_DB_THREAD)) {
      this.node = dbtRedisKey;
      this.dbtId = "can not be parsed, the format is not valid!";
      return;
    }

    // For example, "dao:dbthread:node1#42" becomes "node1#42" and splits into node "node1" and
    // dbtId "42".
    dbtRedisKey = dbtRedisKey.substring(DWRedisUtil.REDIS_KEY_PREFIX_DB_THREAD.length());
    String[] nodeAndDbtId = dbtRedisKey.split(DWRedisUtil.SEPERATOR_NODE_DBTHREAD);
    this.node = nodeAndDbtId[0];
    this.dbtId = nodeAndDbtId[1];
  }

  private void buildRecTime() {
    long time = 0;
    // Time 0 is the epoch, so invalid or time-error entries show "1970/01/01 00:00:00.000" when
    // the default zone is UTC.
    if (this.invalidRawString || this.sourceInvInfo.isTimeError()) {
      time = 0;
    } else {
      time = this.sourceInvInfo.getTime();
    }
    Date date = new Date(time);

    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    formatter.setTimeZone(TimeZone.getDefault());
    recTime = formatter.format(date);
  }
}
