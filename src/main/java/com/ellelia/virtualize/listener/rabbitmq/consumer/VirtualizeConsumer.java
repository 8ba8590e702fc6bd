/*
 * Opens one connection with two channels from the given factory. It consumes a queue on the first
 * channel and passes each delivery, with the second channel, to the IDeliveryHandler, so the
 * handler's publishes do not use the consuming channel. The object registers itself as the
 * connection's and channels' listener and as the factory's exception handler; those callbacks only
 * log. The call order is setDeliveryHandler, start, then stop, and stop closes only what start
 * opened. The connection and channel fields are volatile, so a stop on another thread sees what
 * start assigned.
 */
package com.ellelia.virtualize.listener.rabbitmq.consumer;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.TopologyRecoveryException;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Message consumer that passes RabbitMQ deliveries to an
 * {@link IDeliveryHandler}.
 * 
 * 
 */
public class VirtualizeConsumer implements BlockedListener, ConfirmListener,
        RecoveryListener, ReturnListener, ShutdownListener, ExceptionHandler {

    /**
     * Shared with the caller; the constructor installs this object as its exception handler before
     * any connection is opened, so errors from connections the factory makes are reported here.
     */
    private final ConnectionFactory factory;
    /**
     * Null means createConsumer declares a server-named queue instead.
     */
    private final String listenQueue;
    private final String listenExchange;
    private final String listenRouting;
    /**
     * When false, each delivery the handler completes without DeliveryHandleException is acked
     * explicitly.
     */
    private final boolean autoAck;
    /**
     * Null lets the broker generate the consumer tag.
     */
    private final String consumerTag;
    private final Logger logger;

    private IDeliveryHandler handler = null;
    private volatile Connection connection = null;
    private volatile Channel consumerChannel = null;
    /**
     * Passed to the handler for publishing; it is never used for consuming.
     */
    private volatile Channel publisherChannel = null;

    public VirtualizeConsumer(ConnectionFactory factory, String listenQueue,
            String listenExchange, String listenRouting, boolean autoAck,
            String consumerTag, Logger logger) {
        this.factory = factory;
        this.factory.setExceptionHandler(this);
        this.listenQueue = listenQueue;
        this.listenExchange = listenExchange;
        this.listenRouting = listenRouting;
        this.autoAck = autoAck;
        this.consumerTag = consumerTag;
        this.logger = logger;
    }

    public void setDeliveryHandler(IDeliveryHandler handler) {
        this.handler = handler;
    }

    public void start() throws TimeoutException {

        // Without a handler nothing is opened, and only a debug message records it.
        if (this.handler == null) {
            this.logger.debug("No handler found for Consumer.");
            return;
        }

        this.logger.debug("Starting Virtualize Consumer.");

        try {
            this.connection = getConnection();
            this.consumerChannel = getChannel(this.connection);

            // Connection.createChannel returns null when no channel number is free; the connection
            // is left open here and is closed later by stop.
            if (this.consumerChannel == null) {
                this.logger.error("No channels avaialable for consumer.");
                return;
            }

            this.publisherChannel = getChannel(this.connection);

            if (this.publisherChannel == null) {
                this.logger.error("No channels available for publisher.");
                return;
            }

            // Consuming starts only after both channels exist, because deliveries can arrive as
            // soon as basicConsume returns.
            createConsumer(this.consumerChannel);
        } catch (IOException e) {
            String message = e.getMessage();

            if (message == null) {
                // fall back to the reply text of the shutdown reason
                message = attemptGetReasonReplyText(e.getCause());
            }

            this.logger.error(message, e);
        } catch (ShutdownSignalException e) {
            // These exceptions are unchecked and are logged at lower severity than I/O failures.
            this.logger.info("Connection to Rabbit MQ was shut down.", e);
        } catch (ConsumerCancelledException e) {
            this.logger.warn("Rabbit MQ consumer was cancelled.", e);
        }
    }

    /**
     * Returns the broker's reply text when the cause is a ShutdownSignalException whose reason is
     * a channel or connection close method. Otherwise it returns the cause's own message, or null
     * when there is no cause. For example, an IOException caused by a shutdown with an
     * AMQP.Channel.Close reason yields that close's reply text.
     */
    private String attemptGetReasonReplyText(Throwable cause) {
        if (cause instanceof ShutdownSignalException) {
            Method shutdownMethod = ((ShutdownSignalException) cause)
                    .getReason();

            if (shutdownMethod instanceof AMQP.Channel.Close) {
                return ((AMQP.Channel.Close) shutdownMethod).getReplyText();
            } else if (shutdownMethod instanceof AMQP.Connection.Close) {
                return ((AMQP.Connection.Close) shutdownMethod).getReplyText();
            }
        }

        return cause != null ? cause.getMessage() : null;
    }

    public Connection getConnection() throws IOException, TimeoutException {
        Connection connection = this.factory.newConnection();
    
        connection.addBlockedListener(this);
        connection.addShutdownListener(this);
        // The cast holds because a factory with automatic recovery enabled returns an
        // AutorecoveringConnection; without recovery no recovery listener is added.
        if (this.factory.isAutomaticRecoveryEnabled())
            ((AutorecoveringConnection) connection).addRecoveryListener(this);

        return connection;
    }

    public Channel getChannel(Connection connection) throws IOException {
        Channel channel = connection.createChannel();

        if (channel != null) {
            channel.addConfirmListener(this);
            channel.addReturnListener(this);
            channel.addShutdownListener(this);
            // The same rule as for the connection: the cast is made only when automatic recovery
            // is enabled.
            if (this.factory.isAutomaticRecoveryEnabled()) {
                ((AutorecoveringChannel) channel).addRecoveryListener(this);
            }
        }

        return channel;
    }

    public void createConsumer(Channel channel) throws IOException {
        // Deliveries arrive on the client's dispatch thread. A DeliveryHandleException is only
        // logged, and the next delivery proceeds; without auto ack, that delivery stays unacked.
        Consumer consumer = new DefaultConsumer(channel) {

            @Override
            public void handleDelivery(String consumerTag, Envelope envelope,
                    AMQP.BasicProperties properties, byte[] body)
                    throws IOException {

                try {
                    // The handler gets the publisher channel, while the ack below goes to the
                    // consuming channel.
                    VirtualizeConsumer.this.handler.handleDelivery(
                            VirtualizeConsumer.this.publisherChannel,
                            new Delivery(envelope, properties, body));
                    // Without auto ack, a handled delivery is acked on the channel it came on.
                    if (!VirtualizeConsumer.this.autoAck) {
                        // getChannel() here is DefaultConsumer's method, returning the consuming
                        // channel, not VirtualizeConsumer.getChannel; passing false acks this one
                        // delivery tag only.
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    }
                } catch (DeliveryHandleException e) {
                    VirtualizeConsumer.this.logger
                            .error("Error handling Rabbit MQ message.", e);
                }
            }
        };

        String queue = this.listenQueue;

        // The no-argument queueDeclare creates a server-named, exclusive, auto-delete, non-durable
        // queue, which exists only as long as this connection.
        if (queue == null) {
            queue = channel.queueDeclare().getQueue();

            // Binding happens only for the declared queue; an explicitly configured listen queue
            // is consumed as it is, even when an exchange is set.
            if (this.listenExchange != null) {
                channel.queueBind(queue, this.listenExchange, this.listenRouting);
            }
        }

        // The overload without a tag lets the server generate one.
        if (consumerTag != null) {
            channel.basicConsume(queue, this.autoAck, consumerTag, consumer);
        } else {
            channel.basicConsume(queue, this.autoAck, consumer);
        }
    }

    /**
     * Closes the consumer channel, then the publisher channel, then the connection; a failure in
     * one close is logged and the next close still runs.
     */
    public void stop() {
        // ensure that channels and connection are closed
        if (this.consumerChannel != null) {
            try {
                this.consumerChannel.close();
            } catch (IOException | TimeoutException e) {
                this.logger.error("Error closing Rabbit MQ channel.", e);
            }
        }

        if (this.publisherChannel != null) {
            try {
                this.publisherChannel.close();
            } catch (IOException | TimeoutException e) {
                this.logger.error("Error closing Rabbit MQ channel.", e);
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
                this.logger.error("Error closing Rabbit MQ connection.", e);
            }
        }
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        // Registered on the connection and on both channels, so this one line appears for each
        // shutdown; the cause itself is not logged.
        this.logger.info("[ShutdownSignal]");
    }

    @Override
    public void handleReturn(int replyCode, String replyText, String exchange,
            String routingKey, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
        // Returns arrive for published messages the broker sends back; the body is decoded with
        // the platform default charset just for logging.
        this.logger.debug(
                "[Return] (code: " + replyCode + ", text: " + replyText
                        + ", exchange: " + exchange + ", key: " + routingKey
                        + ", props: " + properties.toString() + ", body: "
                        + new String(body) + ")");
    }

    @Override
    public void handleAck(long deliveryTag, boolean multiple)
            throws IOException {
        this.logger.debug(
                "[Ack] tag: " + deliveryTag + ", multiple: " + multiple);
    }

    @Override
    public void handleNack(long deliveryTag, boolean multiple)
            throws IOException {
        this.logger.debug(
                "[Nack] tag: " + deliveryTag + ", multiple: " + multiple);
    }

    // implement from ExceptionHandler
    @Override
    public void handleConfirmListenerException(Channel channel, Throwable t) {
        this.logger.error("[ConfirmListenerException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleConsumerException(Channel channel, Throwable t,
            Consumer consumer, String consumerTag, String methodName) {
        // Unchecked exceptions thrown from the anonymous consumer's handleDelivery arrive here
        // rather than in start.
        this.logger.error("[ConsumerException] - tag: " + consumerTag
                + ", methodName: " + methodName, t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleReturnListenerException(Channel channel, Throwable t) {
        this.logger.error("[ReturnListenerException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleUnexpectedConnectionDriverException(Connection conn,
            Throwable t) {
        this.logger.error("[UnexpectedConnectionDriverException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleBlockedListenerException(Connection connection,
            Throwable t) {
        this.logger.error("[BlockedListenerException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleChannelRecoveryException(Channel channel, Throwable t) {
        this.logger.error("[ChannelRecoveryException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleConnectionRecoveryException(Connection conn, Throwable t) {
        this.logger.error("[ConnectionRecoveryException]", t);
    }

    // implement from ExceptionHandler
    @Override
    public void handleTopologyRecoveryException(Connection conn,
            Channel channel, TopologyRecoveryException e) {
        this.logger.error("[TopologyRecoveryException]", e);
    }

    @Override
    public void handleBlocked(String reason) throws IOException {
        // The broker blocks publishing connections when a resource alarm is raised; this only logs
        // the reason.
        this.logger.warn("[Blocked] reason: " + reason);
    }

    @Override
    public void handleUnblocked() throws IOException {
        this.logger.warn("[Unlocked]");
    }

    @Override
    public void handleRecovery(Recoverable recoverable) {
        // Logs the class of the recovered object, either the connection or a channel, since both
        // register this listener.
        this.logger.info("[Recovery] " + recoverable.getClass());
    }

    @Override
    public void handleRecoveryStarted(Recoverable recoverable) {
        this.logger.info("[RecoveryStarted] " + recoverable.getClass());
    }
}
