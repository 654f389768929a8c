/*
 * Static helpers for indentation, capitalization, package and parent-name extraction, slash-to-dot
 * conversion and null-tolerant list wrapping; the methods share no state and can be called in any
 * order.
 */
package com.zalviren.util;

import com.zalviren.cover.logging.Loggers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CommonUtil {
  private CommonUtil() {
    // Throwing here, rather than only hiding the constructor, also stops instantiation through
    // reflection.
    throw new AssertionError("Don't construct instances of this class!");
  }

  static {
    Loggers.getLogger(CommonUtil.class);
  }

  /** Return a short-hand string notation for a number of indenting space characters. */
  public static String indent(final int indentation) {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0; i < indentation; i++) {
      // Each level adds two spaces, so indent(3) gives six spaces; zero or a negative count gives
      // "".
      builder.append("  ");
    }
    return builder.toString();
  }

  public static String capitalize(final String str) {
    // The empty check keeps charAt(0) from throwing; a null string is not handled.
    if (str.length() == 0) {
      return "";
    }
    return Character.toUpperCase(str.charAt(0)) + str.substring(1);
  }

  public static String getPackageName(final Class<?> clazz) {
    Class<?> component = clazz;
    // Arrays are unwrapped to their innermost component, so String[][] yields "java.lang"; a class
    // with no package yields "".
    while (component.isArray()) {
      component = component.getComponentType();
    }
    return component.getPackage() == null? "" : component.getPackage().getName();
  }

  /** Returns the package/outer class name of the given Java style class name. */
  public static String getParentName(final String className) {
    int lastDot = className.lastIndexOf('.');
    // For "a.b.C" this gives "a.b"; a name with no dot gives "", where getParentNameOrNull returns
    // null.
    if (lastDot == -1) {
      return "";
    }
    return className.substring(0, lastDot);
  }

  public static String getParentNameOrNull(final String className) {
    int lastDot = className.lastIndexOf('.');
    if (lastDot < 0) {
      return null;
    }
    return className.substring(0, lastDot);
  }

  public static String toDottedName(final String path) {
    if (path == null) {
      return null;
    }
    return path.replace('/', '.');
  }

  public static <T> List<T> toList(final T[] items) {
    // Null and empty arrays both map to the shared immutable empty list; otherwise the result is a
    // fixed-size view backed by the array.
    if (items == null || items.length == 0) {
      return Collections.emptyList();
    }
    return Arrays.asList(items);
  }

  public static <T> List<T> emptyIfNull(final List<T> items) {
    if (items == null) {
      return Collections.emptyList();
    }
    return items;
  }
}
