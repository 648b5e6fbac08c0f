package com.drarenor.app.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * STAND-IN for the application platform's DWSourceInvInfo, which is outside code that can not be had
 * here. It reads the record a database thread leaves in redis: a JSON object with userId,
 * programCode, sourceInvModule, sourceInvService, sourceInvMethod and time (epoch milliseconds).
 */
public class DWSourceInvInfo {
	private String userId;
	private String programCode;
	private String sourceInvModule;
	private String sourceInvService;
	private String sourceInvMethod;
	private long time;
	private transient boolean timeError;
	private transient String errorTimeValue;

	/**
	 * Throws when raw is not a JSON object; a time that is no number marks a time error.
	 */
	public static DWSourceInvInfo create(String raw) {
		JsonElement element = JsonParser.parseString(raw);
		if (!element.isJsonObject()) {
			throw new IllegalArgumentException("not a source invocation record: " + raw);
		}
		JsonObject record = element.getAsJsonObject();
		DWSourceInvInfo info = new DWSourceInvInfo();
		info.userId = text(record, "userId");
		info.programCode = text(record, "programCode");
		info.sourceInvModule = text(record, "sourceInvModule");
		info.sourceInvService = text(record, "sourceInvService");
		info.sourceInvMethod = text(record, "sourceInvMethod");
		JsonElement time = record.get("time");
		if (time != null && time.isJsonPrimitive() && time.getAsJsonPrimitive().isNumber()) {
			info.time = time.getAsLong();
		} else {
			info.timeError = true;
			info.errorTimeValue = text(record, "time");
		}
		return info;
	}

	private static String text(JsonObject record, String key) {
		JsonElement value = record.get(key);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	public String getUserId() {
		return userId;
	}

	public String getProgramCode() {
		return programCode;
	}

	public String getSourceInvModule() {
		return sourceInvModule;
	}

	public String getSourceInvService() {
		return sourceInvService;
	}

	public String getSourceInvMethod() {
		return sourceInvMethod;
	}

	public long getTime() {
		return time;
	}

	public boolean isTimeError() {
		return timeError;
	}

	public String getErrorTimeValue() {
		return errorTimeValue;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
