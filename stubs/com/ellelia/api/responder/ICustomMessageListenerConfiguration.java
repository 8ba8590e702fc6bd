/*
 * Stand-in for the service-virtualization host's API: the user's settings for a listener.
 */
package com.ellelia.api.responder;

public interface ICustomMessageListenerConfiguration {

    /** @return The value set for key, or null. */
    String getValue(String key);
}
