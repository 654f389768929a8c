/*
 * Instances come only from of, which stores the given class in a private field.
 */
package com.zalviren.cover.commons.reflect;

/** Reflective information on one class. */
public final class TypeHelper {
  private final Class<?> type;

  private TypeHelper(final Class<?> type) {
    this.type = type;
  }

  public static TypeHelper of(final Class<?> type) {
    return new TypeHelper(type);
  }
}
