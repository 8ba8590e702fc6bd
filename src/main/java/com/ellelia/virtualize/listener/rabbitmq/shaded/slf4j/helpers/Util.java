package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers;

/**
 * Parasoft: shaded
 *
 * Reports problems of the logging set-up itself on standard error.
 */
public final class Util {

  private Util() {
  }

  public static void report(String msg, Throwable t) {
    System.err.println(msg);
    System.err.println("Reported exception:");
    // t must not be null; its trace also goes to standard error.
    t.printStackTrace();
  }
}
