/*
 * Maps a level name to one of five log Levels, ignoring case, and returns the given default for
 * any other text, including null. For example, "warn" gives WARN and "verbose" gives defaultLevel.
 */
package com.ellelia.virtualize.listener.rabbitmq.shaded.parasoft.logging;

import com.ellelia.virtualize.listener.rabbitmq.shaded.slf4j.event.Level;

public final class LevelUtil {
  
  private LevelUtil() { }

  public static Level toLevel(final String levelStr, final Level defaultLevel) {
    Level level;
    if (Level.TRACE.toString().equalsIgnoreCase(levelStr)) {
      level = Level.TRACE;
    }
    else if (Level.DEBUG.toString().equalsIgnoreCase(levelStr)) {
      level = Level.DEBUG;
    }
    else if (Level.INFO.toString().equalsIgnoreCase(levelStr)) {
      level = Level.INFO;
    }
    else if (Level.WARN.toString().equalsIgnoreCase(levelStr)) {
      level = Level.WARN;
    }
    else if (Level.ERROR.toString().equalsIgnoreCase(levelStr)) {
      level = Level.ERROR;
    }
    else {
      level = defaultLevel;
    }
    
    return level;
  }
  
}
