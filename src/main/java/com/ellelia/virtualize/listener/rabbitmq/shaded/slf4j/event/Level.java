package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event;

/**
 * Parasoft: shaded
 *
 * Logging levels, from the most to the least verbose.
 */
public enum Level {
  /**
   * Order matters: loggers compare levels by ordinal, so a later constant is more severe.
   */
  TRACE, DEBUG, INFO, WARN, ERROR
}
