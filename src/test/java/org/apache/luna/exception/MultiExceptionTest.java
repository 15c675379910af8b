/*
 * Checks MultiException's toString. Its own message is on the first line and the first cause's
 * toString on the second, and both causes, with stack frames, appear somewhere in the text.
 */
package org.apache.luna.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class MultiExceptionTest {

  @Test
  public void multiExceptionCombinesItsCauses() {
    String text = new MultiException("clean-up failed", new IOException("first cause"),
        new IllegalStateException("second cause")).toString();
    // The text is split on the platform line separator, which is the separator it is expected to
    // use.
    String[] lines = text.split(System.getProperty("line.separator"));
    assertEquals("clean-up failed", lines[0]);
    assertEquals("java.io.IOException: first cause", lines[1]);
    assertTrue(text.contains("java.lang.IllegalStateException: second cause"));
    assertTrue(text.contains("at org.apache.luna.exception.MultiExceptionTest"));
  }
}
