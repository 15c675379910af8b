/*
 * Static helpers that turn any throwable into an IOException without rewrapping one that already
 * is, flatten text for single-line logs, and read a create request's collection name.
 */
package org.apache.luna.util;

import java.io.IOException;

import org.apache.solr.client.solrj.request.CollectionAdminRequest;

public class Utils {

  private Utils() {
  }

  public static IOException fixExceptionToIOE(Throwable e) {
    return e instanceof IOException ? (IOException) e : new IOException(e);
  }

  /**
   * The message is used only when wrapping, and an IOException passes through with its own
   * message.
   */
  public static IOException fixExceptionToIOE(Throwable e, String message) {
    return e instanceof IOException ? (IOException) e : new IOException(message, e);
  }

  /**
   * Strips tabs and line breaks, so that the text is logged on one line.
   */
  public static String replaceBlank(String str) {
    return null == str ? null : str.replaceAll("[\t\r\n]", "");
  }

  public static String getCollectionName(CollectionAdminRequest.Create createRequest) {
    return createRequest.getCollectionName();
  }
}
