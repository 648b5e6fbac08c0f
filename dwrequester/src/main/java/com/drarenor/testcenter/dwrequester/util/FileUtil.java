package com.drarenor.testcenter.dwrequester.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/**
	 * Creates missing parent directories and replaces any existing file content.
	 */
	public static void writeFile(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the file as UTF-8 text; the text is parsed strictly as JSON first, so a file that is not
	 * JSON throws.
	 */
	public static String readFileWithGsonCheck(String path) throws IOException {
		String text = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		parseStrictly(text);
		// Returns the text as read, not the parsed form, so its formatting is kept.
		return text;
	}

	private static JsonElement parseStrictly(String text) throws IOException {
		// TypeAdapter.fromJson uses a non-lenient reader, so malformed input such as unquoted
		// names throws an IOException.
		return new Gson().getAdapter(JsonElement.class).fromJson(text);
	}

	/**
	 * Gathers the file documentId of every sub-group folder of groupPath into one JSON object keyed
	 * by folder name; folders without that file are left out.
	 */
	public static String readSubGroupFiles(String groupPath, String group, String documentId) throws IOException {
		JsonObject result = new JsonObject();
		File[] subGroups = new File(groupPath).listFiles();
		if (subGroups != null) {
			for (File subGroup : subGroups) {
				// documentId is used as a file name inside each sub-group folder.
				File file = new File(subGroup, documentId);
				if (subGroup.isDirectory() && file.isFile()) {
					// A file that is not JSON aborts the whole read rather than being skipped.
					result.add(subGroup.getName(), parseStrictly(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
				}
			}
		}
		return new Gson().toJson(result);
	}
}
