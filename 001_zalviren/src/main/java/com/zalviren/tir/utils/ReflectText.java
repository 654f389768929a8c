package com.zalviren.tir.utils;

import com.zalviren.cover.commons.reflect.ExecutableReference;

/** Helper methods to display executables as text. */
public final class ReflectText {
  /**
   * Constructors get a "new " prefix. All other executables use only their unqualified formatted
   * name.
   */
  public static String describe(ExecutableReference executable) {
    if (executable.isConstructor()) {
      return "new " + executable.format(ExecutableReference.NameFormat.UNQUALIFIED);
    }
    return executable.format(ExecutableReference.NameFormat.UNQUALIFIED);
  }

  /**
   * For example, this produces "a and b", where each side is formatted by describe.
   */
  public static String describePair(ExecutableReference a, ExecutableReference b) {
    return describe(a) + " and " + describe(b);
  }
}
