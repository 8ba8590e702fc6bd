/*
 * Stand-in for the service-virtualization host's API: the host's console and its current
 * scripting context.
 */
package com.ellelia.api;

public final class Application {

    private static final ScriptingContext CONTEXT = new ScriptingContext();

    private Application() {
    }

    /** Shows a message on the host's console (standard output). */
    public static void showMessage(String message) {
        System.out.println(message);
    }

    public static ScriptingContext getContext() {
        return CONTEXT;
    }
}
