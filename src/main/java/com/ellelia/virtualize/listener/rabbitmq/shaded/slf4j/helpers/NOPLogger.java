/*
 * A logger that discards everything: each is...Enabled check returns false and each logging method
 * returns at once. Because the constructor is private, NOP_LOGGER is the only instance, and
 * callers share it.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;

/**
 * Parasoft: shaded
 *
 * A logger that logs nothing, with every level disabled.
 */
public final class NOPLogger implements Logger {

  /**
   * Holds no state, so a single instance can serve every name and thread.
   */
  public static final NOPLogger NOP_LOGGER = new NOPLogger();

  private NOPLogger() {
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public boolean isDebugEnabled() {
    return false;
  }

  public boolean isInfoEnabled() {
    return false;
  }

  public boolean isWarnEnabled() {
    return false;
  }

  public boolean isErrorEnabled() {
    return false;
  }

  public void trace(String msg) {
  }

  public void trace(String msg, Throwable t) {
  }

  public void debug(String msg) {
  }

  public void debug(String format, Object... arguments) {
  }

  public void debug(String msg, Throwable t) {
  }

  public void info(String msg) {
  }

  public void info(String msg, Throwable t) {
  }

  public void warn(String msg) {
  }

  public void warn(String msg, Throwable t) {
  }

  public void error(String msg) {
  }

  public void error(String msg, Throwable t) {
  }
}
