package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j;

/**
 * Parasoft: shaded
 *
 * Interface used by {@link LoggerFactory}. In case your environment already has
 * a singular LoggerFactory API, you may want to write a class which implements
 * this interface and which maps class names to their equivalent in your own
 * environnement.
 * 
 */
public interface ILoggerFactory {

	/**
	 * Return or create a qualifier {@link Logger} instance.
	 * 
	 * @param name
	 *            the name of the logger to be returned.
	 * @return a {@link Logger} instance with the passed <code>name</code>.
	 */
	public Logger getLogger(String name);
}
