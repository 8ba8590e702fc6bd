package com.ellelia.virtualize.listener.rabbitmq;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of this listener, read from messages.properties in this package.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "com.ellelia.virtualize.listener.rabbitmq.messages"; //$NON-NLS-1$

    /**
     * A missing bundle fails class initialization, so every later get call fails too.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @return The text for key, with args formatted into its {0}, {1}... placeholders.
     */
    public static String get(String key, Object... args) {
        // A key absent from the bundle throws MissingResourceException.
        return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
    }
}
