package com.zalviren.tir.utils;

import com.zalviren.tir.resolve.ResolvedType;

/** Placeholder class whose type class names can be matched against. */
public class TestClassForwardDeclaration {
  public static final ResolvedType selfType = ResolvedType.forRawClass(
    com.zalviren.tir.utils.TestClassForwardDeclaration.class);

  /**
   * Checks whether the class name, in dotted or slash-separated form, matches the binary
   * name or the signature of this class.
   */
  public static boolean matchesClassName(String className) {
    // Both separators are accepted, so "com/zalviren/tir/utils/TestClassForwardDeclaration"
    // matches after '/' is replaced by '.'.
    return className.equals(selfType.getBinaryName()) ||
      className.equals(selfType.getSignature()) ||
      className.replace('/', '.').equals(selfType.getBinaryName()) ||
      className.replace('/', '.').equals(selfType.getSignature());
  }
}
