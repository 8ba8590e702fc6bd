/*
 * Prints each formatted log message to standard error; the factory uses it when the Parasoft API
 * class cannot be loaded.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl;

import com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging.LoggerUtil;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event.Level;

/**
 * Write logging messages to standard error.
 *
 */
public class ParasoftConsoleLogger extends AbstractParasoftApiLogger {

  /**
   * The base constructor sets this logger's level from the most specific configured entry for its
   * dotted name.
   */
  ParasoftConsoleLogger(final String name) {
    super(name);
  }

  @Override
  protected void write(final Level level, final StringBuilder buf, final Throwable t) {
    final String msg = LoggerUtil.buildMessage(buf, t);

    System.err.println(msg);
  }
}
