package com.ellelia.virtualize.listener.rabbitmq;

/**
 * Thrown by a {@link RabbitMQConfig} getter when a configured value is missing or invalid.
 */
public class InvalidConfigException extends Exception {

    private static final long serialVersionUID = 4870355812347069105L;

    /**
     * Tests compare getMessage() with Messages texts, so pass the message on unaltered.
     */
    public InvalidConfigException(String message) {
        super(message);
    }
}
