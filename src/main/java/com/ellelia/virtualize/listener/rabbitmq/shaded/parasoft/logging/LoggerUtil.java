package com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Helpers that only build the log text when the target level is enabled.
 */
public final class LoggerUtil {
  
  /** Default message to be logged for standard throwables */
  private static final String NL_STANDARD_THROWABLE_MESSAGE = "Throwable caught";

  /** Line separator system property key for newline character(s) */
  private static final String NL_LINE_SEPARATOR_KEY = "line.separator";
  
  /** Newline character(s) */
  public static final String LINE_SEPARATOR = System.getProperty(NL_LINE_SEPARATOR_KEY);
  
  private LoggerUtil() {
  }
  
  /**
   * Log throwable at TRACE level including message and stack trace.
   * 
   * @param logger - logger
   * @param throwable - throwable
   */
  public static void trace(final Logger logger, final Throwable throwable) {
    // The level check keeps message building off the path when TRACE is disabled. The other level
    // methods follow the same pattern.
    if (logger.isTraceEnabled()) {
      logger.trace(createMessage(throwable), throwable);
    }
  }

  /**
   * Log throwable at DEBUG level including message and stack trace.
   * 
   * @param logger - logger
   * @param throwable - throwable
   */
  public static void debug(final Logger logger, final Throwable throwable) {
    if (logger.isDebugEnabled()) {
      logger.debug(createMessage(throwable), throwable);
    }
  }

  /**
   * Log throwable at INFO level including message and stack trace.
   * 
   * @param logger - logger
   * @param throwable - throwable
   */
  public static void info(final Logger logger, final Throwable throwable) {
    if (logger.isInfoEnabled()) {
      logger.info(createMessage(throwable), throwable);
    }
  }

  /**
   * Log throwable at WARN level including message and stack trace.
   * 
   * @param logger - logger
   * @param throwable - throwable
   */
  public static void warn(final Logger logger, final Throwable throwable) {
    if (logger.isWarnEnabled()) {
      logger.warn(createMessage(throwable), throwable);
    }
  }

  /**
   * Log throwable at ERROR level including message and stack trace.
   * 
   * @param logger - logger
   * @param throwable - throwable
   */
  public static void error(final Logger logger, final Throwable throwable) {
    if (logger.isErrorEnabled()) {
      logger.error(createMessage(throwable), throwable);
    }
  }
  
  /**
   * Log trace message with stack trace appended at TRACE level.
   * 
   * @param logger - logger
   * @param msg - trace message
   */
  public static void traceTrace(final Logger logger, final String msg) {
    if (logger.isTraceEnabled()) {
      // createStackTrace captures a full stack on every call, so this guard matters most for the
      // *Trace methods.
      logger.trace(createStackTrace(msg));
    }    
  }
  
  /**
   * Log trace message with stack trace appended at DEBUG level.
   * 
   * @param logger - logger
   * @param msg - trace message
   */
  public static void debugTrace(final Logger logger, final String msg) {
    if (logger.isDebugEnabled()) {
      logger.debug(createStackTrace(msg));
    }
  }
  
  /**
   * Log trace message with stack trace appended at INFO level.
   * 
   * @param logger - logger
   * @param msg - trace message
   */
  public static void infoTrace(final Logger logger, final String msg) {
    if (logger.isInfoEnabled()) {
      logger.info(createStackTrace(msg));
    }    
  }
  
  /**
   * Log trace message with stack trace appended at WARN level.
   * 
   * @param logger - logger
   * @param msg - trace message
   */
  public static void warnTrace(final Logger logger, final String msg) {
    if (logger.isWarnEnabled()) {
      logger.warn(createStackTrace(msg));
    }    
  }
  
  /**
   * Log trace message with stack trace appended at ERROR level.
   * 
   * @param logger - logger
   * @param msg - trace message
   */
  public static void errorTrace(final Logger logger, final String msg) {
    if (logger.isErrorEnabled()) {
      logger.error(createStackTrace(msg));
    }    
  }
  
  /**
   * Get logger name for specified executing class, entity (e.g. service) number, and entity name.
   * 
   * @param type - executing class
   * @param num - entity number
   * @param name - entity name
   * 
   * @return Logger name built from class name, entity number and entity name.
   */
  public static String getLoggerName(
    final Class<?> type, final int num, final String name) {
    
    // For example, class pkg.Foo, number 3 and name "orders" give "pkg.Foo.3.orders". A null name
    // is appended as "null".
    return new StringBuilder(type.getName()).append('.')
      .append(num).append('.').append(name).toString();
  }
  
  /**
   * Create message for specified Throwable, falling back to a default
   * message value.
   * 
   * @param throwable Throwable whose message is to be returned
   * 
   * @return Throwable message, fallback to a default message
   */
  private static String createMessage(final Throwable throwable) {
    String msg = throwable != null ? throwable.getMessage() : null;
    // Null and empty messages both get the default text, so a log line is never blank.
    if (msg == null || msg.isEmpty()) {
      msg = NL_STANDARD_THROWABLE_MESSAGE;
    }
    
    return msg;
  }
  
  public static void enterMethod(final Logger logger, 
      final Class<?> clazz, final String method, final Object...args) {
    if (logger.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append(clazz.getSimpleName()).append("::").append(method);
      for (Object arg : args) {
        // A null argument is written as "null". For example, method "run" with args 5 and null
        // logs "Foo::run 5 null".
        sb.append(" ").append(arg == null ? null : arg.toString());
      }
      logger.debug(sb.toString());
    }
  }
  
  /**
   * Build message from char sequence and, if specified, throwable stack trace.
   * 
   * @param msg - char sequence (e.g. message)
   * @param throwable - throwable to log stack trace from
   * 
   * @return Resulting string built
   */
  public static String buildMessage(final CharSequence msg, final Throwable throwable) {
    StringBuilder sb = new StringBuilder();
    if (msg != null) {
      sb.append(msg);
    }
    
    if (throwable != null) {
      // The separator is added only when a stack trace follows, so the result has no trailing
      // newline for a plain message.
      sb.append(LINE_SEPARATOR);
      sb.append(getStackTrace(throwable));
    }
   
    return sb.toString();
  }
  
  /**
   * Append specified message to stack trace
   * 
   * @param msg - message to be appended at top of stack trace
   * @return Message and stack trace appended
   */
  private static String createStackTrace(final CharSequence msg) {
    StringBuilder sb = new StringBuilder();
    if (msg != null) {
      sb.append(msg);
      sb.append(LINE_SEPARATOR);
    }
    
    // A new Throwable records the current call stack. Its first line is the exception header, and
    // each frame line starts with a tab.
    String trace = getStackTrace(new Throwable());
    try (final StringReader sr = new StringReader(trace)) {
      try (final BufferedReader br = new BufferedReader(sr)) {
        final String loggerPackage = LoggerUtil.class.getName();
        final int packageEndIndex = loggerPackage.lastIndexOf('.');
        // Package of this class. Frames from any class in the logging package count as logging
        // frames.
        final String loggerPrefix =
          packageEndIndex > -1 ? loggerPackage.substring(0, packageEndIndex) : loggerPackage;
        // Skip frames up to and including the logging package, then write the caller's frames
        StackParseState state = StackParseState.SEARCHING;
        // If no frame ever matches the prefix, the state stays SEARCHING and only msg is returned.
        for (String line = br.readLine(); line != null; line = br.readLine()) {
          switch (state) {
            case SEARCHING:
              // Frame lines start with a tab, so a real match is never at index 0. The header line
              // never matches, so it is always skipped.
              if (line.indexOf(loggerPrefix) > 0) {
                state = StackParseState.SKIPPING;
              }
              break;
              
            case SKIPPING:
              if (line.indexOf(loggerPrefix) > 0) {
                break;
              } else {
                // There is no break here, so control falls through to default and the first caller
                // frame is written too.
                state = StackParseState.WRITING;
              }
            default:
              sb.append(line);
              sb.append(LINE_SEPARATOR);
              break;
          }
        }
      } catch (IOException e) {
        // reading from an in-memory string; ignored
      }
    }
    
    return sb.toString();
  }
  
  private static String getStackTrace(final Throwable throwable) {
    final StringWriter sw = new StringWriter();
    // Closing the PrintWriter flushes the trace into sw before it is read.
    try (final PrintWriter pw = new PrintWriter(sw)) {
      throwable.printStackTrace(pw);
    }
    
    return sw.toString();
  }
  
  private enum StackParseState { SEARCHING, SKIPPING, WRITING };
}
