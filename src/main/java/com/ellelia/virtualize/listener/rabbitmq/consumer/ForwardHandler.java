/*
 * Republishes each delivery to one fixed exchange on the channel it is handed, which
 * VirtualizeConsumer supplies as its publisher channel. Properties, body and routing key are kept
 * as they are. A publish IOException is wrapped in DeliveryHandleException.
 */
package com.ellelia.virtualize.listener.rabbitmq.consumer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;

public class ForwardHandler implements IDeliveryHandler {

    private final String forwardExchange;

    public ForwardHandler(String forwardExchange) {
        this.forwardExchange = forwardExchange;
    }

    @Override
    public void handleDelivery(Channel channel, Delivery delivery)
            throws DeliveryHandleException {
        try {
            AMQP.BasicProperties props = delivery.getProperties();
            // Reusing the incoming key means the default exchange "" delivers to the queue named
            // by that key.
            String routingKey = delivery.getEnvelope().getRoutingKey();

            channel.basicPublish(this.forwardExchange, routingKey, props,
                    delivery.getBody());
        } catch (IOException e) {
            throw new DeliveryHandleException("Error forwarding message.", e);
        }
    }

}
