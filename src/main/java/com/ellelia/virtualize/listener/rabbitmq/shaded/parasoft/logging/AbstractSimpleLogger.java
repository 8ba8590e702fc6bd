/*
 * Builds one text line for each logging call whose level is enabled and passes it to the
 * subclass's write method. A call is enabled when its Level comes at or after currentLogLevel in
 * the enum's declaration order. The line is made of these parts, in order: a date or elapsed time,
 * the thread name, the level, the logger name and the message; each part except the level and the
 * message can be switched off. The display settings are static, so every logger of every subclass
 * shares them and reads them on each call.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event.Level;

import java.text.DateFormat;
import java.util.Date;

/**
 * Base of the listener's loggers: checks the level, builds one line for each enabled call and hands
 * it to {@link #write(Level, StringBuilder, Throwable)}. The static settings are shared by all
 * loggers and assigned once by the subclass's configuration.
 */
public abstract class AbstractSimpleLogger implements Logger {

  /**
   * Set once when the class initializes; it is the zero point for elapsed times when dates are
   * shown without a formatter.
   */
  private static final long START_TIME = System.currentTimeMillis();

  protected static boolean SHOW_DATE_TIME = false;
  protected static String DATE_TIME_FORMAT_STR = null;
  protected static DateFormat DATE_FORMATTER = null;
  protected static boolean SHOW_THREAD_NAME = true;
  protected static boolean SHOW_LOG_NAME = true;
  protected static boolean SHOW_SHORT_LOG_NAME = false;
  protected static boolean LEVEL_IN_BRACKETS = false;

  protected final String name;

  /** Calls below this level are dropped. */
  protected Level currentLogLevel = Level.INFO;

  /**
   * Printed whole, or cut after its last dot when SHOW_SHORT_LOG_NAME is set.
   */
  protected AbstractSimpleLogger(final String name) {
    this.name = name;
  }

  /**
   * Writes one built line, and the throwable if there is one.
   */
  protected abstract void write(Level level, StringBuilder buf, Throwable t);

  /**
   * Uses the enum's declaration order TRACE, DEBUG, INFO, WARN, ERROR: at the default INFO, WARN
   * (ordinal 3) against INFO (2) passes, while DEBUG (1) is dropped.
   */
  private boolean isLevelEnabled(final Level level) {
    return level.compareTo(currentLogLevel) >= 0;
  }

  private void log(final Level level, final String message, final Throwable t) {
    if (!isLevelEnabled(level)) {
      return;
    }
    final StringBuilder buf = new StringBuilder(32);
    if (SHOW_DATE_TIME) {
      if (DATE_FORMATTER != null) {
        // DateFormat instances are not synchronized, and this one is shared by all loggers on all
        // threads, so it is locked while it formats.
        synchronized (DATE_FORMATTER) {
          buf.append(DATE_FORMATTER.format(new Date()));
        }
      } else {
        // Milliseconds since the class was loaded; for example, 1500 after one and a half seconds.
        buf.append(System.currentTimeMillis() - START_TIME);
      }
      buf.append(' ');
    }
    if (SHOW_THREAD_NAME) {
      buf.append('[').append(Thread.currentThread().getName()).append("] ");
    }
    // The level prints by its enum name, giving "[DEBUG] " or "DEBUG ".
    buf.append(LEVEL_IN_BRACKETS ? "[" + level + "]" : level).append(' ');
    // The short name takes precedence over the full one: "a.b.Foo" gives "Foo - ". A name with no
    // dot gives index -1 + 1 = 0, so the whole name is kept.
    if (SHOW_SHORT_LOG_NAME) {
      buf.append(name.substring(name.lastIndexOf('.') + 1)).append(" - ");
    } else if (SHOW_LOG_NAME) {
      buf.append(name).append(" - ");
    }
    buf.append(message);
    write(level, buf, t);
  }

  /**
   * Fills the {} placeholders of format with the arguments in order.
   */
  private static String format(final String format, final Object... arguments) {
    // Placeholders and arguments are paired in order: extra arguments are dropped by the break,
    // and extra placeholders stay as "{}" in the appended tail. For example, "a={} b={}" with the
    // single argument 1 finds "{}" at 2, appends "a=1" and moves from to 4, then appends " b={}".
    final StringBuilder sb = new StringBuilder();
    int from = 0;
    for (final Object argument : arguments) {
      final int at = format.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(format, from, at).append(argument);
      from = at + 2;
    }
    return sb.append(format.substring(from)).toString();
  }

  public boolean isTraceEnabled() {
    return isLevelEnabled(Level.TRACE);
  }

  public boolean isDebugEnabled() {
    return isLevelEnabled(Level.DEBUG);
  }

  public boolean isInfoEnabled() {
    return isLevelEnabled(Level.INFO);
  }

  public boolean isWarnEnabled() {
    return isLevelEnabled(Level.WARN);
  }

  public boolean isErrorEnabled() {
    return isLevelEnabled(Level.ERROR);
  }

  public void trace(final String msg) {
    log(Level.TRACE, msg, null);
  }

  public void trace(final String msg, final Throwable t) {
    log(Level.TRACE, msg, t);
  }

  public void debug(final String msg) {
    log(Level.DEBUG, msg, null);
  }

  public void debug(final String format, final Object... arguments) {
    // The level is checked before formatting, so no string is built when debug is off.
    if (isDebugEnabled()) {
      log(Level.DEBUG, format(format, arguments), null);
    }
  }

  public void debug(final String msg, final Throwable t) {
    log(Level.DEBUG, msg, t);
  }

  public void info(final String msg) {
    log(Level.INFO, msg, null);
  }

  public void info(final String msg, final Throwable t) {
    log(Level.INFO, msg, t);
  }

  public void warn(final String msg) {
    log(Level.WARN, msg, null);
  }

  public void warn(final String msg, final Throwable t) {
    log(Level.WARN, msg, t);
  }

  public void error(final String msg) {
    log(Level.ERROR, msg, null);
  }

  public void error(final String msg, final Throwable t) {
    log(Level.ERROR, msg, t);
  }
}
