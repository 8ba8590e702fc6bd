package com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.impl;

import com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging.AbstractSimpleLogger;
import com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging.LevelUtil;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event.Level;
import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.helpers.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Base logger configured from system properties and from an optional
 * parasoft-extension-logger.properties file on the classpath.
 */
abstract class AbstractParasoftApiLogger extends AbstractSimpleLogger {

  /**
   * Name of the optional configuration properties file, looked up on the classpath.
   */
  private static final String NL_CONFIGURATION_FILE = "parasoft-extension-logger.properties";
  /**
   * Filled once by loadProperties; a system property with the same key always wins over an entry
   * here.
   */
  private static final Properties LOGGER_PROPS = new Properties();


  /**
   * Reassigned by init, so loggers built before init runs keep INFO as their fallback.
   */
  private static Level DEFAULT_LOG_LEVEL = Level.INFO;

  /**
   * Not synchronized; two threads calling init at once can both pass the check and load the file
   * twice.
   */
  private static boolean INITIALIZED = false;

  // System property keys
  private static final String NL_SYSTEM_PREFIX            = "com.ellelia.api.logging.";
  private static final String NL_DEFAULT_LOG_LEVEL_KEY    = NL_SYSTEM_PREFIX + "defaultLogLevel";
  private static final String NL_SHOW_DATE_TIME_KEY       = NL_SYSTEM_PREFIX + "showDateTime";
  private static final String NL_DATE_TIME_FORMAT_KEY     = NL_SYSTEM_PREFIX + "dateTimeFormat";
  private static final String NL_SHOW_THREAD_NAME_KEY     = NL_SYSTEM_PREFIX + "showThreadName";
  private static final String NL_SHOW_LOG_NAME_KEY        = NL_SYSTEM_PREFIX + "showLogName";
  private static final String NL_SHOW_SHORT_LOG_NAME_KEY  = NL_SYSTEM_PREFIX + "showShortLogName";
  private static final String NL_LEVEL_IN_BRACKETS_KEY    = NL_SYSTEM_PREFIX + "levelInBrackets";
  private static final String LOG_KEY_PREFIX              = NL_SYSTEM_PREFIX + "log.";

  /**
   * Initialize the variables of this logger.
   */
  AbstractParasoftApiLogger(final String name) {
    super(name);

    // A per-logger setting overrides the default level; an unparsable value falls back to the
    // default.
    String confName = this.recursivelyComputeLevelString();

    if (confName != null) {
      this.currentLogLevel = LevelUtil.toLevel(confName, DEFAULT_LOG_LEVEL);
    } else {
      this.currentLogLevel = DEFAULT_LOG_LEVEL;
    }
  }

  /**
   * Retrieve a string property, possibly using a default value.
   *
   * @param name the name of the property to retrieve.
   */
  private static String getStringProperty(final String name) {
    String prop = null;
    try {
      prop = System.getProperty(name);
    } catch (final SecurityException e) {
      ; // Ignore
    }

    // A SecurityException leaves prop null, so the properties file is consulted instead.
    return prop == null ? LOGGER_PROPS.getProperty(name) : prop;
  }

  /**
   * Retrieve a string property, possibly using a default value.
   *
   * @param name the name of the property to retrieve.
   */
  private static String getStringProperty(final String name, final String defaultValue) {
    final String prop = getStringProperty(name);

    return prop == null ? defaultValue : prop;
  }

  /**
   * Retrieve a boolean property, possibly using a default value.
   *
   * @param name the name of the property to retrieve.
   */
  private static boolean getBooleanProperty(final String name, final boolean defaultValue) {
    final String prop = getStringProperty(name);

    // Any value other than a case-insensitive "true" reads as false, e.g. "yes" gives false.
    return prop == null ? defaultValue : "true".equalsIgnoreCase(prop);
  }

  /**
   * Initialize the default logging specifications.
   */
  static void init() {
    // Only do this once.
    if (INITIALIZED) {
      return;
    }
    // Set before loading so a failure while loading still never triggers a second attempt.
    INITIALIZED = true;

    // Must run before the lookups below, since they read LOGGER_PROPS as their fallback.
    loadProperties();

    String defaultLogLevelString = getStringProperty(NL_DEFAULT_LOG_LEVEL_KEY, null);
    if (defaultLogLevelString != null) {
      DEFAULT_LOG_LEVEL = LevelUtil.toLevel(defaultLogLevelString, DEFAULT_LOG_LEVEL);
    }

    SHOW_LOG_NAME = getBooleanProperty(NL_SHOW_LOG_NAME_KEY, SHOW_LOG_NAME);
    SHOW_SHORT_LOG_NAME = getBooleanProperty(NL_SHOW_SHORT_LOG_NAME_KEY, SHOW_SHORT_LOG_NAME);
    SHOW_DATE_TIME = getBooleanProperty(NL_SHOW_DATE_TIME_KEY, SHOW_DATE_TIME);
    SHOW_THREAD_NAME = getBooleanProperty(NL_SHOW_THREAD_NAME_KEY, SHOW_THREAD_NAME);
    DATE_TIME_FORMAT_STR = getStringProperty(NL_DATE_TIME_FORMAT_KEY, DATE_TIME_FORMAT_STR);
    LEVEL_IN_BRACKETS = getBooleanProperty(NL_LEVEL_IN_BRACKETS_KEY, LEVEL_IN_BRACKETS);

    // An invalid pattern is reported and the formatter is left unchanged
    if (DATE_TIME_FORMAT_STR != null) {
      try {
        DATE_FORMATTER = new SimpleDateFormat(DATE_TIME_FORMAT_STR);
      } catch (final IllegalArgumentException e) {
        // DATE_FORMATTER keeps its earlier value when the pattern is rejected.
        Util.report("Bad date format in parasoft-extension-logger.properties; will output relative time", e);
      }
    }
  }

  /**
   * Load the configuration properties file, if one can be found.
   */
  private static void loadProperties() {
    try {
      final URL propertiesFileUrl = getPropertiesUrl();

      if (propertiesFileUrl == null) {
        return;
      }

      try (InputStream in = propertiesFileUrl.openStream()) {
        LOGGER_PROPS.load(in);
      }
    } catch (final IOException e) {
      // A read failure is reported but not rethrown; any keys already loaded stay in effect.
      Util.report(e.getMessage(), e);
    }
  }

  /**
   * Locate the configuration file. A copy that sits beside this class in the same
   * classpath root is preferred; otherwise the context or system class loader is asked.
   */
  private static URL getPropertiesUrl() {
    try {
      // A class loader that cannot find the file, or a null loader, ends up in the catch and the
      // fallback lookup.
      final Enumeration<URL> urlEnum = ParasoftApiLogger.class.getClassLoader().getResources(NL_CONFIGURATION_FILE);
      final boolean fileExists = urlEnum.hasMoreElements();
      if (fileExists) {
        final String classFilePath = ParasoftApiLogger.class.getName().replace('.', '/') + ".class";
        URI toMatch = ParasoftApiLogger.class.getResource(ParasoftApiLogger.class.getSimpleName() + ".class")
                                             .toURI();
        // Swaps the class file path in this class's own URI for the file name, giving the URI the
        // file would have at the same classpath root.
        toMatch = new URI(toMatch.toString().replace(classFilePath, NL_CONFIGURATION_FILE));
        while (urlEnum.hasMoreElements()) {
          final URL current = urlEnum.nextElement();
          if (toMatch.equals(current.toURI())) {
            return current;
          }
        }
      }
    } catch (final Throwable t) {
      // fall back to the class loader lookup below
    }

    // Runs the lookup with this code's own permissions, so a restricted caller does not block it.
    return AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        // The context class loader is preferred; the system loader is used only when the thread
        // has none.
        final ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
        if (threadCL != null) {
          return threadCL.getResource(NL_CONFIGURATION_FILE);
        } else {
          return ClassLoader.getSystemResource(NL_CONFIGURATION_FILE);
        }
      }
    });
  }

  /**
   * Recursively travel through logger name, moving up package hierarchy in order to
   * match most specific log level instructions.
   */
  private String recursivelyComputeLevelString() {
    // Example: for name "a.b.C" the keys tried are log.a.b.C, then log.a.b, then log.a, stopping
    // at the first one set.
    String tempName = name;
    String confLevel = null;
    int indexOfLastDot = tempName.length();
    while (confLevel == null && indexOfLastDot > -1) {
      tempName = tempName.substring(0, indexOfLastDot);
      confLevel = getStringProperty(LOG_KEY_PREFIX + tempName, null);
      // lastIndexOf returns -1 once no dot is left, which ends the loop after the top-level
      // segment is checked.
      indexOfLastDot = tempName.lastIndexOf(".");
    }
    return confLevel;
  }
}
