package org.apache.luna.exception;

import java.io.IOException;

import org.apache.log4j.DefaultThrowableRenderer;

/**
 * Utility class for throwing exceptions. MultiException combine 
 * a list of exceptions information into single exception.
 */
public class MultiException extends IOException {

  private static final long serialVersionUID = -8976579832186167577L;

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private String message;

  private Throwable[] exceptions;

  /**
   * Creates a MultiException with variable <code>Throwable</code>s.
   */
  public MultiException(Throwable... e) {
    // With no message, toString starts with an empty line.
    this("", e);
  }

  /**
   * Creates a MultiException with customized message and variable Throwables.
   */
  public MultiException(String message, Throwable... e) {
    super(message);
    this.message = message;
    this.exceptions = e;
  }

  /**
   * Only toString lists the wrapped throwables: the message, then every rendered stack-trace line
   * of each one, each followed by the platform line separator. getMessage returns just the
   * message.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder(this.message).append(LINE_SEPARATOR);
    for (Throwable e : exceptions) {
      for(String m : getThrowableStrRep(e)) {
	builder.append(m).append(LINE_SEPARATOR);
      }
    }
    return builder.toString();
  }

  private String[] getThrowableStrRep(Throwable e) {
    return DefaultThrowableRenderer.render(e);
  }
}
