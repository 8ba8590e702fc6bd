/*
 * Turns the listener callbacks into a RabbitMQ consumer. isReady checks the configuration without
 * connecting. startup builds a ConnectionFactory from RabbitMQConfig values, creates a
 * VirtualizeConsumer, gives it a VirtualizeHandler or a ForwardHandler according to the mode, and
 * starts it. shutdown stops that consumer. The consumer field is the only state kept between
 * calls. Each call wraps the configuration in a new RabbitMQConfig, so values are read at call
 * time.
 */
package com.ellelia.virtualize.listener.rabbitmq;

import com.ellelia.api.responder.ICustomMessageListener;
import com.ellelia.api.responder.ICustomMessageListenerConfiguration;
import com.ellelia.api.responder.IMessageHandler;
import com.ellelia.virtualize.listener.rabbitmq.consumer.ForwardHandler;
import com.ellelia.virtualize.listener.rabbitmq.consumer.IDeliveryHandler;
import com.ellelia.virtualize.listener.rabbitmq.consumer.VirtualizeConsumer;
import com.ellelia.virtualize.listener.rabbitmq.consumer.VirtualizeHandler;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.Logger;
import com.rabbitmq.client.ConnectionFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

/**
 * Custom message listener that consumes messages from a RabbitMQ broker and
 * either forwards or virtualizes them.
 * 
 * 
 */
public class RabbitMQListener implements ICustomMessageListener {

    /**
     * Assigned in startup before start() runs, so it can be non-null even when starting failed;
     * stop() then closes only the channels and connection that were actually opened.
     */
    private VirtualizeConsumer consumer = null;

    @Override
    public boolean isReady(ICustomMessageListenerConfiguration listenerConfig) {
        RabbitMQConfig config = new RabbitMQConfig(listenerConfig);

        try {
            String host = config.getHost();
            // A null, empty or whitespace-only host means not ready; getHost itself does no
            // checking.
            if (host == null || host.trim().length() == 0) {
                return false;
            }

            // Called only for their validation: username and password throw when null or empty,
            // and getMode throws for anything other than passthrough or virtualize in any letter
            // case. The port is not checked here, so a non-numeric port passes isReady and is only
            // reported when startup calls getPort.
            config.getUsername();
            config.getPassword();
            config.getMode();
        } catch (InvalidConfigException e) {
            Logger logger = config.getLogger();
            logger.warn(Messages.get("listener.ready.warning", //$NON-NLS-1$
                    e.getLocalizedMessage()));
            return false;
        }

        return true;
    }

    @Override
    public void shutdown(ICustomMessageListenerConfiguration listenerConfig) {
        RabbitMQConfig config = new RabbitMQConfig(listenerConfig);
        Logger logger = config.getLogger();

        if (logger != null) {
            logger.info(Messages.get("listener.shutdown"));
        }

        if (this.consumer == null) {
            // shutdown before consumer established
            if (logger != null) {
                logger.warn(Messages.get("listener.shutdown.warning")); //$NON-NLS-1$
            }
            return;
        }

        this.consumer.stop();
    }

    @Override
    public void startup(ICustomMessageListenerConfiguration listenerConfig,
            IMessageHandler handler) {
        // Any configuration, TLS or connection-timeout failure below is logged and swallowed, so
        // startup returns normally even when nothing is consuming.
        RabbitMQConfig config = new RabbitMQConfig(listenerConfig);
        Logger logger = config.getLogger();

        try {
            logger.info(Messages.get("listener.startup"));

            /*
             * Connection
             */
            String host = config.getHost();
            // ConnectionFactory.USE_DEFAULT_PORT when unset. See RabbitMQConfig.getPort.
            int port = config.getPort();
            boolean useSsl = config.getUseSsl();
            String virtualHost = config.getVirtualHost();
            String username = config.getUsername();
            String password = config.getPassword();
            boolean autoRecover = config.isAutoRecover();
            boolean topologyRecover = config.isTopologyRecover();

            ConnectionFactory factory = new ConnectionFactory();

            factory.setHost(host);
            factory.setPort(port);
            if (useSsl) {
                // verify the broker certificate against the default trust store
                SSLContext sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
                sslContext.init(null, null, null);
                factory.useSslProtocol(sslContext);
            }
            factory.setVirtualHost(virtualHost);
            factory.setUsername(username);
            factory.setPassword(password);
            // Automatic recovery defaults to true; VirtualizeConsumer casts connections and
            // channels to their autorecovering types exactly when this flag is set.
            factory.setAutomaticRecoveryEnabled(autoRecover);
            factory.setTopologyRecoveryEnabled(topologyRecover);

            /*
             * Listening
             */
            String listenQueue = config.getListenQueue();
            String listenExchange = config.getListenExchange();
            String listenRouting = config.getListenRouting();
            boolean autoAck = config.isAutoAck();
            String consumerTag = config.getConsumerTag();

            this.consumer = new VirtualizeConsumer(factory, listenQueue,
                    listenExchange, listenRouting, autoAck, consumerTag,
                    logger);

            IDeliveryHandler deliveryHandler;

            // getMode is read again here. An invalid mode reaches the InvalidConfigException
            // handler after the consumer is built but before it has connected.
            if (config.getMode() == RabbitMQConfig.Mode.VIRTUALIZE) {
                // get virtualization config
                String exchange = config.replyToExchange();
                String routingKey = config.replyToRoutingKey();
                boolean generate = config.generateReplyToQueue();
                boolean durable = config.replyToDurability();
                boolean autoDelete = config.autoDeleteReplyTo();

                logger.debug(
                        "Creating virtualize handler with exchange={} routingKey={} generate={} durable={} autodelete={}",
                        exchange, routingKey, generate, durable, autoDelete);

                deliveryHandler = new VirtualizeHandler(handler, exchange,
                        routingKey, generate, durable, autoDelete);

            } else { // passthrough

                // Defaults to "", the default exchange, which routes by queue name; ForwardHandler
                // keeps each message's original routing key.
                String forwardExchange = config.getForwardExchange();

                deliveryHandler = new ForwardHandler(forwardExchange);
            }

            this.consumer.setDeliveryHandler(deliveryHandler);
            // start catches IOException and shutdown or cancel signals itself, so only a
            // TimeoutException from opening the connection reaches the handlers below.
            this.consumer.start();

            logger.info(Messages.get("listener.startup.finish"));
        } catch (InvalidConfigException e) {
            logger.error(Messages.get("listener.error"), e);
        } catch (KeyManagementException e) {
            logger.error(Messages.get("listener.error"), e);
        } catch (NoSuchAlgorithmException e) {
            logger.error(Messages.get("listener.error"), e);
        } catch (TimeoutException e) {
            logger.error(Messages.get("listener.error"), e);
        }
    }

}
