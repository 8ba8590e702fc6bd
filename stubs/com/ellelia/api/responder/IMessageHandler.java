/*
 * Stand-in for the service-virtualization host's API: the host's responder, which answers a
 * message that a listener received.
 */
package com.ellelia.api.responder;

import com.ellelia.api.ICustomMessage;

public interface IMessageHandler {

    /** @return The response body. */
    byte[] handleMessage(ICustomMessage<Object> message) throws MessageHandlerException;
}
