/*
 * Creates one factory when the class initializes and returns that same instance on every call, so
 * every logger obtained through the binding comes from it.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.ILoggerFactory;

/**
 * Parasoft: shaded
 *
 * Binds {@link com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.LoggerFactory} to the
 * {@link ParasoftApiLoggerFactory}.
 */
public final class StaticLoggerBinder {

  private static final ILoggerFactory LOGGER_FACTORY = new ParasoftApiLoggerFactory();

  private StaticLoggerBinder() {
  }

  public static ILoggerFactory getLoggerFactory() {
    return LOGGER_FACTORY;
  }
}
