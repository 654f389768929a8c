/*
 * Formats method signatures as unqualified text, putting "new " before constructors so a
 * construction reads differently from a call.
 */
package com.zalviren.tir.utils;

import com.zalviren.util.MethodSignature;

/** Helper methods to display executables as text. */
public final class ReflectText {
  public static String describe(MethodSignature executable) {
    if (executable.isConstructor()) {
      return "new " + executable.format(MethodSignature.NameFormat.UNQUALIFIED);
    }
    return executable.format(MethodSignature.NameFormat.UNQUALIFIED);
  }

  public static String describePair(MethodSignature a, MethodSignature b) {
    // Each side is formatted separately, so a constructor keeps its own prefix.
    return describe(a) + " and " + describe(b);
  }
}
