/*
 * Checked exception an IDeliveryHandler throws for a failed delivery; VirtualizeConsumer logs it
 * and goes on with the next delivery.
 */
package com.ellelia.virtualize.listener.rabbitmq.consumer;

public class DeliveryHandleException extends Exception {

    private static final long serialVersionUID = -7327020105641301561L;

    public DeliveryHandleException(String message) {
        super(message);
    }

    public DeliveryHandleException(String message, Throwable t) {
        super(message, t);
    }
}
