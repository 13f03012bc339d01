// Stands in for the outside SDK: a status event with a message and a progress from 0 to 1.
package com.luciad.util;

public class bg<T> {

  private final T source;
  private final String message;
  private final double progress;

  public bg(final T source, final String message, final double progress) {
    this.source = source;
    this.message = message;
    this.progress = progress;
  }

  public T getSource() {
    return source;
  }

  public String getMessage() {
    return message;
  }

  public double getProgress() {
    return progress;
  }
}
