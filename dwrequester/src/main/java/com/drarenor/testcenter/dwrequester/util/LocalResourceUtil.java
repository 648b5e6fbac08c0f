/*
 * Reads text either from the classpath or from the file system, decoding it as UTF-8. Every line
 * terminator is kept, so the returned string has the same characters as the source. Classpath
 * lookups go through the class loader of DWRequesterServer and file reads through FileInputStream;
 * both end in the same line-by-line reader.
 */
package com.drarenor.testcenter.dwrequester.util;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LocalResourceUtil {
  
  public static InputStream getInnerFileAsInputStream(String resource) throws Exception {
    
    // The path is resolved relative to the classpath root, not to a package.
    return DWRequesterServer.class.getClassLoader().getResourceAsStream(resource);
    
  }
  
  public static String getInnerFileAsString(String resource) throws Exception {
    
    InputStream istream = getInnerFileAsInputStream(resource);
    
    return getFileAsString(istream);
    
  }
  
  public static InputStream getOuterFileAsInputStream(String resource) throws Exception {
    
    return new FileInputStream(resource);
    
  }
  
  /**
   * Any failure, such as a missing file, is printed and turned into a null return instead of an
   * exception.
   */
  public static String getOuterFileAsString(String resource) throws Exception {
    try {
      InputStream istream = getOuterFileAsInputStream(resource);
      
      return getFileAsString(istream);
    } catch (Exception e) {
      
      System.out.println("can't get resource -> " + resource);
      
      e.printStackTrace();
      return null;
    }
    
  }
  
  private static String getFileAsString(InputStream istream) throws Exception {
    
    BufferedReader reader = null;
    StringBuilder stringBuilder = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(istream, StandardCharsets.UTF_8));
      String line;
      while ((line = readLineWithTerm(reader)) != null) {
        stringBuilder.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    return stringBuilder.toString();
    
  }
  
  private static String readLineWithTerm(BufferedReader reader) throws IOException {
    // BufferedReader supports mark, so this check passes for the readers built in this class.
    if (!reader.markSupported()) {
      throw new IllegalArgumentException("reader must support mark()");
    }
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = reader.read()) != -1) {
      char ch = (char) c;
      sb.append(ch);
      // unix: \n
      if (ch == '\n') {
        break;
      }
      
      // windows: \r\n
      else if (ch == '\r') {
        // Marking one character lets a lone "\r" push back the character after it, so "a\r\nb\rc"
        // reads as "a\r\n", "b\r" and "c".
        reader.mark(1);
        ch = (char) reader.read();
        
        if (ch == '\n') {
          sb.append(ch);
        } else {
          reader.reset();
        }
        break;
      }
    }
    
    // An empty buffer means the end of the stream came before any character, and the null ends the
    // caller's loop.
    return sb.length() == 0 ? null : sb.toString();
  }
}
