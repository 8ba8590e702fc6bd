package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j;

/**
 * Parasoft: shaded
 *
 * The logging interface of the listener: one method per level, for a message, a message with a
 * throwable, or (at debug) a format whose {} placeholders are filled by the arguments in order.
 */
public interface Logger {

  /**
   * Callers can check these before building a costly message.
   */
  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  void trace(String msg);

  void trace(String msg, Throwable t);

  void debug(String msg);

  /**
   * Only debug has the placeholder form; the other levels take a finished message.
   */
  void debug(String format, Object... arguments);

  void debug(String msg, Throwable t);

  void info(String msg);

  void info(String msg, Throwable t);

  void warn(String msg);

  void warn(String msg, Throwable t);

  void error(String msg);

  void error(String msg, Throwable t);
}
