/*
 * Stand-in for the service-virtualization host's API: a responder's failure to answer a message.
 */
package com.ellelia.api.responder;

public class MessageHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageHandlerException(String message) {
        super(message);
    }
}
