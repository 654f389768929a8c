package com.zalviren.cover.commons.reflect;

import com.zalviren.tir.utils.KeywordSet;

/** Helpers for Java identifiers. */
public final class Identifiers {
  private Identifiers() {}

  /**
   * Makes {@code name} a valid Java identifier: every character that can't stand in an identifier
   * becomes '_', a name that can't start one gets a leading '_', and a keyword gets a trailing '_'.
   */
  public static String normalize(final String name) {
    // One extra slot is reserved for a possible leading or trailing '_'.
    final StringBuilder result = new StringBuilder(name.length() + 1);
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      result.append(Character.isJavaIdentifierPart(c) ? c : '_');
    }
    // Example: "" becomes "_" and "1abc" becomes "_1abc"; "a-b" became "a_b" above.
    if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
      result.insert(0, '_');
    }
    // The check runs last, on the replaced and prefixed name, so only a whole keyword gets the
    // trailing '_'.
    if (KeywordSet.isKeyword(result.toString())) {
      result.append('_');
    }
    return result.toString();
  }

  /**
   * Derives a variable name from a class name: the simple name with its first letter in lower
   * case, normalized; for example "java.util.List" gives "list" and "a.Outer$Inner" gives "inner".
   */
  public static String toVariableName(final String className) {
    // This takes the part after the last '.' or '$'. A name with neither is used whole.
    final String simpleName =
        className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
    // A name ending in '.' or '$' leaves an empty simple name, which is normalized to "_".
    if (simpleName.isEmpty()) {
      return normalize(simpleName);
    }
    return normalize(Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1));
  }
}
