package com.zalviren.cover.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The one source of loggers; logging goes through slf4j. */
public final class Loggers {
  /**
   * Not instantiable; loggers come only from getLogger.
   */
  private Loggers() {}

  /**
   * Each logger is named after the owner class.
   */
  public static Logger getLogger(final Class<?> owner) {
    return LoggerFactory.getLogger(owner);
  }
}
