/*
 * Supplies do-nothing loggers for any requested name.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.ILoggerFactory;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;

/**
 * Parasoft: shaded
 *
 */
public class NOPLoggerFactory implements ILoggerFactory {

	/**
	 * {@inheritDoc}
	 */
	public Logger getLogger(String name) {
		// The name is ignored, so every call returns the same shared instance and nothing is
		// created or cached.
		return NOPLogger.NOP_LOGGER;
	}
}
