package com.ellelia.virtualize.listener.rabbitmq.consumer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

/**
 * Interface to handle a message delivery.
 *
 *
 */
public interface IDeliveryHandler {

    /**
     * Handles incoming message delivery.
     * 
     * @param channel
     *            Channel for consuming delivery
     * @param delivery
     *            Message delivery
     * @throws DeliveryHandleException
     *             Error with the delivery
     */
    void handleDelivery(Channel channel, Delivery delivery)
            throws DeliveryHandleException;
}
