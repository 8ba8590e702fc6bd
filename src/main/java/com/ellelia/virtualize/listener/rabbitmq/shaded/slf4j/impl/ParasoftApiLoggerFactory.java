package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.ILoggerFactory;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * ParasoftApiLoggerFactory is an implementation of {@link ILoggerFactory}
 * returning the appropriately named {@link ParasoftApiLogger} instance, or a
 * {@link ParasoftConsoleLogger} when the Parasoft API is not available.
 *
 */
class ParasoftApiLoggerFactory implements ILoggerFactory {

  private static final boolean USE_PARASOFT_API;

  static {
    // Decided once per class load; every logger this factory makes afterwards uses the same kind.
    USE_PARASOFT_API = canUseParasoftApi();
  }

  private final ConcurrentMap<String, Logger> _loggerMap;

  ParasoftApiLoggerFactory() {
    _loggerMap = new ConcurrentHashMap<>();
    // Reads the configuration before any logger is built, so each logger starts from the
    // configured default level.
    AbstractParasoftApiLogger.init();
  }

  /**
   * Return an appropriate logger instance by name.
   */
  @Override
  public Logger getLogger(final String name) {
    // The fast path avoids building a logger whose constructor walks the configuration for each
    // name.
    final Logger ret = _loggerMap.get(name);

    if (ret != null) {
      return ret;
    }

    // If another thread registered a logger first, that one is returned
    final Logger newInstance =
        USE_PARASOFT_API ? new ParasoftApiLogger(name) : new ParasoftConsoleLogger(name);
    // A second concurrent caller's instance is thrown away, so each name maps to exactly one
    // logger.
    final Logger oldInstance = _loggerMap.putIfAbsent(name, newInstance);

    return oldInstance == null ? newInstance : oldInstance;
  }

  private static boolean canUseParasoftApi() {
    try {
      // Linkage errors and security denials are also treated as meaning the API is absent, so
      // logging falls back to the console.
      Class.forName("com.ellelia.api.Application");
      return true;
    } catch (final ReflectiveOperationException | LinkageError | SecurityException e) {
      return false;
    }
  }
}
