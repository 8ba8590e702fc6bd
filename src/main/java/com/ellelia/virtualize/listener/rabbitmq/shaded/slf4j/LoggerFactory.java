package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers.NOPLoggerFactory;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers.Util;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl.StaticLoggerBinder;

/**
 * Parasoft: shaded
 *
 * Gives named loggers from the bound {@link ILoggerFactory}, or loggers that do nothing when the
 * binding cannot be loaded.
 */
public final class LoggerFactory {

  /**
   * Bound once when this class initializes; every logger comes from this one factory.
   */
  private static final ILoggerFactory FACTORY = bind();

  private LoggerFactory() {
  }

  public static Logger getLogger(String name) {
    return FACTORY.getLogger(name);
  }

  private static ILoggerFactory bind() {
    try {
      return StaticLoggerBinder.getLoggerFactory();
    } catch (LinkageError e) {
      Util.report("Failed to load the logger binding; logging is off", e);
      return new NOPLoggerFactory();
    }
  }
}
