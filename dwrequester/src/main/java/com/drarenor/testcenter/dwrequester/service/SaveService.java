/*
 * Serves saved data files from disk. It reads one file or a sub-group of files through FileUtil,
 * lists the plain files of a directory as a JSON array of document ids, and re-indents JSON text
 * for display. All methods are static and keep no state.
 */
package com.drarenor.testcenter.dwrequester.service;

import com.drarenor.testcenter.dwrequester.util.FileUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SaveService {
  
  private static final String FILE_LIST_JSONOBJECT_FORMAT = "{\"documentId\":\"{{target}}\"}";
  
  public static String getSingleFileContext(String fileName) throws IOException {
    
    File file = new File(fileName);
    // Existence is checked up front, so a missing path fails with FileNotFoundException before
    // FileUtil is asked to read it.
    if (!file.exists()) {
      throw new FileNotFoundException("Not Found");
    }
    
    return FileUtil.readFileWithGsonCheck(fileName);
    
  }
  
  public static String getSubGroupFilesContext(String filePath, String group, String documentId) throws Exception {
    
    return FileUtil.readSubGroupFiles(filePath, group, documentId);
    
  }
  
  public static String getSaveDataList(String filePath) throws Exception {
    
    // 只列出檔案(不含副檔名), 略過目錄
    
    File file = new File(filePath);
    File[] fileList = file.listFiles();
    
    // listFiles returns null when the path is not a directory or cannot be read, so that case
    // yields an empty JSON array.
    if (fileList == null) {
      return "[]";
    }
    
    StringBuilder builder = new StringBuilder();
    
    builder.append("[");
    
    for (File subFile : fileList) {
      
      if (!subFile.isDirectory()) {
        String fileName = FilenameUtils.removeExtension(subFile.getName());
        // The placeholder is replaced together with its quotes by JSONObject.quote of the name, so
        // quotes or backslashes in a name stay valid JSON; "report.json" becomes
        // {"documentId":"report"}.
        builder.append(FILE_LIST_JSONOBJECT_FORMAT.replace("\"{{target}}\"", JSONObject.quote(fileName)));
        builder.append(",");
      }
      
    }
    
    builder.append("]");
    
    // Every entry is followed by a comma, so the trailing ",]" is cut to "]"; with no plain files
    // the result is "[]".
    return builder.toString().replace(",]", "]");
    
  }
  
  public static String getFormatValue(String jsonText) throws Exception {
    
    Gson gson = new Gson();
    HashMap<?, ?> hashMap = gson.fromJson(jsonText, HashMap.class);
    
    JSONObject obj = new JSONObject(hashMap);
    // Nested levels are indented by five spaces, and each newline is then turned into CRLF.
    String formatValue = obj.toString(5);
    formatValue = formatValue.replaceAll("(\n)", "\r\n");
    
    return formatValue;
  }
  
}
