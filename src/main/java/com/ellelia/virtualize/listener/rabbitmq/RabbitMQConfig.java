package com.ellelia.virtualize.listener.rabbitmq;

import com.ellelia.api.responder.ICustomMessageListenerConfiguration;
import com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging.LoggerUtil;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.LoggerFactory;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Configuration for the {@link RabbitMQListener}.
 * 
 * 
 * @see RabbitMQListener
 * 
 */
public class RabbitMQConfig {

    /**
     * Passed to LoggerUtil.getLoggerName when naming this listener's logger.
     */
    private static final String NL_NAME = "RabbitMQConfig"; //$NON-NLS-1$

    /**
     * Keys read from ICustomMessageListenerConfiguration. Each getter turns a missing or empty
     * value into its own default.
     */
    static final String HOST = "host"; //$NON-NLS-1$
    static final String PORT = "port"; // $NON-NLS-1$
    static final String USE_SSL = "useSSL"; // $NON-NLS-1$
    static final String USERNAME = "username"; //$NON-NLS-1$
    static final String PASSWORD = "password"; //$NON-NLS-1$
    static final String VIRTUAL_HOST = "virtual_host"; // $NON-NLS-1$
    static final String AUTO_RECOVER = "auto_recover"; // $NON-NLS-1$
    static final String TOPOLOGY_RECOVER = "topology_recover"; // $NON-NLS-1$

    static final String LISTEN_MODE = "listen_mode"; //$NON-NLS-1$
    static final String LISTEN_QUEUE = "listen_queue"; //$NON-NLS-1$
    static final String LISTEN_EXCHANGE = "listen_exchange"; //$NON-NLS-1$
    static final String LISTEN_ROUTING = "listen_routing"; //$NON-NLS-1$
    static final String AUTO_ACK = "auto_ack"; //$NON-NLS-1$
    static final String CONSUMER_TAG = "consumer_tag"; //$NON-NLS-1$

    static final String FORWARD_EXCHANGE = "forward_exchange"; //$NON-NLS-1$
    static final String REPLY_EXCHANGE = "reply_exchange"; // $NON-NLS-1$
    static final String GENERATE = "generate"; // $NON-NLS-1$
    static final String DURABLE = "durable"; // $NON-NLS-1$
    static final String AUTODELETE = "auto_delete"; // $NON-NLS-1$
    static final String REPLY_ROUTING = "reply_routing"; // $NON-NLS-1$

    static final String LOG_LEVEL = "log_level"; //$NON-NLS-1$

    /**
     * Used when log_level is absent, not an integer, or outside 1 to 5.
     */
    public static final int DEFAULT_LOG_LEVEL = 3;

    /**
     * getMode matches these case-insensitively. An empty value means PASSTHROUGH.
     */
    enum Mode {
        PASSTHROUGH, VIRTUALIZE
    }

    private final ICustomMessageListenerConfiguration config;
    private final Logger logger;

    public RabbitMQConfig(ICustomMessageListenerConfiguration config) {
        // Must be assigned before the logger is built, because getLogLevel reads from it.
        this.config = config;
        this.logger = LoggerFactory
                .getLogger(LoggerUtil.getLoggerName(getClass(), getLogLevel(), NL_NAME));
    }

    /**
     * @return The SLF4J logger instance for this listener.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * @return The host for the RabbitMQ server.
     */
    public String getHost() {
        return config.getValue(HOST);
    }

    /**
     * @return The port the RabbitMQ server is running on.
     * @throws InvalidConfigException
     *             Invalid value
     */
    public int getPort() throws InvalidConfigException {
        String port = config.getValue(PORT);
        if (port == null || port.isEmpty()) {
            // Tells the RabbitMQ ConnectionFactory to use its default port: 5672 for plain
            // connections, 5671 over TLS.
            return ConnectionFactory.USE_DEFAULT_PORT;
        }
        // The value is not trimmed, so " 5672" is reported as not a number. "0" and negative
        // values are rejected.
        try {
            int p = Integer.parseInt(port);
            if (p <= 0) {
                throw new InvalidConfigException(
                        Messages.get("invalid.port.negative", p)); //$NON-NLS-1$
            }
            return p;
        } catch (NumberFormatException e) {
            throw new InvalidConfigException(
                    Messages.get("invalid.port.nan", port)); //$NON-NLS-1$
        }
    }

    /**
     * @return The username configured to access the broker.
     * @throws InvalidConfigException
     *             Invalid value
     */
    public String getUsername() throws InvalidConfigException {
        String username = config.getValue(USERNAME);
        // Required. isReady reports not ready when this throws.
        if (username == null || username.isEmpty()) {
            throw new InvalidConfigException(
                    Messages.get("invalid.username.empty")); //$NON-NLS-1$
        }
        return username;
    }

    /**
     * @return The password configured to access the broker.
     * @throws InvalidConfigException
     *             Invalid value
     */
    public String getPassword() throws InvalidConfigException {
        String password = config.getValue(PASSWORD);
        if (password == null || password.isEmpty()) {
            throw new InvalidConfigException(
                    Messages.get("invalid.password.empty")); //$NON-NLS-1$
        }
        return password;
    }

    /**
     * @return The virtual host to use on the broker.
     */
    public String getVirtualHost() {
        String virtualHost = config.getValue(VIRTUAL_HOST);
        if (virtualHost == null || virtualHost.isEmpty()) {
            // "/" is the broker's default virtual host.
            return "/"; //$NON-NLS-1$
        }
        return virtualHost;
    }

    /**
     * @return Whether to automatically recover the connection when it is
     *         lost.
     */
    public boolean isAutoRecover() {
        String autoRecover = config.getValue(AUTO_RECOVER);
        // Empty means true. Otherwise only "true", in any case, gives true, so "yes" turns
        // recovery off.
        if (autoRecover == null || autoRecover.isEmpty()) {
            return true;
        }
        return Boolean.parseBoolean(autoRecover);
    }

    /**
     * @return Whether to recover topology.
     */
    public boolean isTopologyRecover() {
        String topologyRecover = config.getValue(TOPOLOGY_RECOVER);
        if (topologyRecover == null || topologyRecover.isEmpty()) {
            return true;
        }
        return Boolean.parseBoolean(topologyRecover);
    }

    /**
     * @return The exchange messages are to be forwarded to.
     */
    public String getForwardExchange() {
        String forwardExchange = config.getValue(FORWARD_EXCHANGE);
        if (forwardExchange == null || forwardExchange.isEmpty()) {
            // The empty name is the AMQP default exchange, which routes a message to the queue
            // named by its routing key.
            return ""; //$NON-NLS-1$
        }
        return forwardExchange;
    }

    /**
     * @return Whether to forward or virtualize messages.
     * @throws InvalidConfigException
     */
    public Mode getMode() throws InvalidConfigException {
        String mode = config.getValue(LISTEN_MODE);
        if (mode == null || mode.isEmpty()) {
            return Mode.PASSTHROUGH;
        }

        try {
            // "virtualize" and "Virtualize" both map to VIRTUALIZE. Any other value throws.
            return Mode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigException(Messages.get("invalid.mode", mode)); //$NON-NLS-1$
        }
    }

    /**
     * @return The queue to listen on.
     */
    public String getListenQueue() {
        String listenQueue = config.getValue(LISTEN_QUEUE);
        if (listenQueue == null || listenQueue.isEmpty()) {
            // Null makes VirtualizeConsumer declare a server-named queue and bind it itself.
            return null;
        }
        return listenQueue;
    }

    /**
     * @return The exchange to bind this listener's queue to.
     * @see #getListenQueue()
     */
    public String getListenExchange() {
        String listenExchange = config.getValue(LISTEN_EXCHANGE);
        if (listenExchange == null || listenExchange.isEmpty()) {
            // Null skips the queue binding.
            return null;
        }
        return listenExchange;
    }

    /**
     * @return The routing key for the queue binding to the exchange.
     */
    public String getListenRouting() {
        String listenRouting = config.getValue(LISTEN_ROUTING);
        if (listenRouting == null || listenRouting.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        return listenRouting;
    }

    /**
     * @return Whether to auto acknowledge messages.
     */
    public boolean isAutoAck() {
        String autoAck = config.getValue(AUTO_ACK);
        if (autoAck == null || autoAck.isEmpty()) {
            // Defaults to true, unlike the reply-queue flags below, which default to false.
            return true;
        }
        return Boolean.parseBoolean(autoAck);
    }

    /**
     * @return The consumer tag to use on the channel.
     * @see #isAutoAck()
     */
    public String getConsumerTag() {
        String consumerTag = config.getValue(CONSUMER_TAG);
        if (consumerTag == null || consumerTag.isEmpty()) {
            // Null lets the broker generate the consumer tag.
            return null;
        }
        return consumerTag;
    }

    /**
     * @return The name of the exchange that reply messages are to be sent to.
     */
    public String replyToExchange() {
        String replyToExchange = config.getValue(REPLY_EXCHANGE);
        if (replyToExchange == null || replyToExchange.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        return replyToExchange;
    }

    /**
     * @return The routing key that the reply messages are to be send to.
     */
    public String replyToRoutingKey() {
        String replyToRoutingKey = config.getValue(REPLY_ROUTING);
        if (replyToRoutingKey == null || replyToRoutingKey.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        return replyToRoutingKey;
    }

    /**
     * @return Whether to generate the 'reply to' queue name on the fly or not.
     */
    public boolean generateReplyToQueue() {
        String generate = config.getValue(GENERATE);
        // Boolean.parseBoolean gives false for null, so an unset flag means false.
        return Boolean.parseBoolean(generate);
    }

    /**
     * @return Whether or not the generated reply to queue should be durable on
     *         the server.
     */
    public boolean replyToDurability() {
        String durable = config.getValue(DURABLE);
        return Boolean.parseBoolean(durable);
    }

    /**
     * @return Whether the generated reply to queue should be deleted after use.
     */
    public boolean autoDeleteReplyTo() {
        String autoDelete = config.getValue(AUTODELETE);
        return Boolean.parseBoolean(autoDelete);
    }

    /**
     * @return Whether or not to use an SSL connection.
     */
    public boolean getUseSsl() {
        return Boolean.parseBoolean(config.getValue(USE_SSL));
    }

    /**
     * @return the log level
     */
    public int getLogLevel() {
        String val = config.getValue(LOG_LEVEL);
        if (val == null || val.isEmpty()) {
            return DEFAULT_LOG_LEVEL;
        }

        try {
            // Whitespace is trimmed, so " 4 " gives 4, while "0" or "9" fall back to 3.
            int logLevel = Integer.parseInt(val.trim());
            if (logLevel < 1 || logLevel > 5) {
                // Invalid log level, return default
                logLevel = DEFAULT_LOG_LEVEL;
            }
            return logLevel;
        } catch (NumberFormatException e) {
            // Exception parsing string, return default log level
            return DEFAULT_LOG_LEVEL;
        }
    }

}
