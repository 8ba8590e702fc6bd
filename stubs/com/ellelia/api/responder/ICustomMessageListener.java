/*
 * Stand-in for the service-virtualization host's API: a listener plug-in that the host loads,
 * checks, starts and stops.
 */
package com.ellelia.api.responder;

public interface ICustomMessageListener {

    boolean isReady(ICustomMessageListenerConfiguration config);

    void startup(ICustomMessageListenerConfiguration config, IMessageHandler handler);

    void shutdown(ICustomMessageListenerConfiguration config);
}
