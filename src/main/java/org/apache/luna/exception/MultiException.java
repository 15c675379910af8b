/*
 * An IOException that carries several throwables; toString prints the message and then every line
 * of each throwable's rendered text, each followed by the platform line separator.
 */
package org.apache.luna.exception;

import java.io.IOException;

import org.apache.log4j.DefaultThrowableRenderer;

public class MultiException extends IOException {

  private static final long serialVersionUID = -8976579832186167577L;

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private String message;
  private Throwable[] exceptions;


  public MultiException(Throwable... e) {
    this("", e);
  }

  public MultiException(String message, Throwable... ex) {
    super(message);
    this.message = message;
    this.exceptions = ex;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(this.message).append(MultiException.LINE_SEPARATOR);
    for (Throwable e : this.exceptions) {
      // DefaultThrowableRenderer.render returns the throwable's description and stack trace as an
      // array of lines, so each line gets its own separator.
      for (String m : this.getThrowableStrRep(e)) {
        builder.append(m).append(MultiException.LINE_SEPARATOR);
      }
    }

    return builder.toString();
  }


  private String[] getThrowableStrRep(Throwable e) {
    return DefaultThrowableRenderer.render(e);
  }

}
