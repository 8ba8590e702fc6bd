/*
 * Stand-in for the service-virtualization host's API: the context whose event log receives
 * reported events.
 */
package com.ellelia.api;

public class ScriptingContext {

    public static final String ERROR = "ERROR"; //$NON-NLS-1$
    public static final String WARN = "WARN"; //$NON-NLS-1$
    public static final String INFO = "INFO"; //$NON-NLS-1$
    public static final String DEBUG = "DEBUG"; //$NON-NLS-1$

    public String getContextName() {
        return "custom-message-listener"; //$NON-NLS-1$
    }

    /** Writes the event to the host's event log (standard error). */
    public void reportEvent(String message, String contextName, String level) {
        System.err.println(level + " [" + contextName + "] " + message);
    }
}
