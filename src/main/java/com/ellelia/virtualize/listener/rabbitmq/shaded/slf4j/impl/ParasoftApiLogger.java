package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl;

import com.ellelia.api.Application;
import com.ellelia.api.ScriptingContext;
import com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging.LoggerUtil;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event.Level;

/**
 * Use the Parasoft API to show logging messages and report them as events
 * of the current scripting context.
 *
 */
class ParasoftApiLogger extends AbstractParasoftApiLogger {

  ParasoftApiLogger(final String name) {
    super(name);
  }

  /**
   * Show the message through the Parasoft API and report it to the current
   * scripting context with a matching level.
   */
  @Override
  protected void write(final Level level, final StringBuilder buf, final Throwable t) {
    final String msg = LoggerUtil.buildMessage(buf, t);

    // The message is both shown and reported, so every entry appears in two places.
    Application.showMessage(msg);
    final ScriptingContext context = getScriptingContext();
    // Application.getContext() is used as is, with no check for a missing context.
    context.reportEvent(msg, context.getContextName(), getScriptingContextLevel(level));
  }

  private static String getScriptingContextLevel(final Level level) {
    switch (level) {
    case ERROR:
      return ScriptingContext.ERROR;
    case WARN:
      return ScriptingContext.WARN;
    case INFO:
      return ScriptingContext.INFO;
    // Any level without its own case, such as DEBUG or TRACE, is reported at DEBUG.
    default:
      // DEBUG and TRACE
      return ScriptingContext.DEBUG;
    }
  }

  private static ScriptingContext getScriptingContext() {
    return Application.getContext();
  }
}
