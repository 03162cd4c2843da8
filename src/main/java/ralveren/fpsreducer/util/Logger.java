/*
 * Logs debug messages at info level, and only while the global debugLog option is on.
 */
package ralveren.fpsreducer.util;

import ralveren.fpsreducer.config.Config;

import org.slf4j.LoggerFactory;

public class Logger {

  private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("fpsreducer");

  public static void debug(String message) {
    if(Config.GLOBAL.debugLog) LOGGER.info(message);
  }
}
