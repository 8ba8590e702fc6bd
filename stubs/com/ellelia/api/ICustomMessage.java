/*
 * Stand-in for the service-virtualization host's API: a message that the host's responders
 * handle, with header values of type T.
 */
package com.ellelia.api;

import java.util.Collection;

public interface ICustomMessage<T> {

    byte[] getBodyBytes();

    String getBodyString();

    String getCharacterEncoding();

    String getContentType();

    T getHeaderField(String key);

    Collection<String> getHeaderNames();

    String getHeaders();

    void setBodyBytes(byte[] bodyBytes);

    void setBodyString(String bodyString);

    void setCharacterEncoding(String encoding);

    void setContentType(String contentType);

    void setHeader(String name, T value);
}
