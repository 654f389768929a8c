package com.zalviren.cover.commons.reflect;

import java.util.Objects;

/**
 * The name of a class, split into its package and its class name within the package. A nested
 * class's name holds its outer classes joined by '$' (its binary name without the package).
 */
public final class ClassName {
  private final String packageName;
  private final String className;

  public ClassName(final String packageName, final String className) {
    this.packageName = packageName;
    this.className = className;
  }

  /**
   * Example: for a.b.Outer$Inner the package is "a.b" and the class name is "Outer$Inner".
   */
  public static ClassName of(final Class<?> type) {
    final String packageName = type.getPackageName();
    final String binaryName = type.getName();
    return new ClassName(
        packageName,
        packageName.isEmpty() ? binaryName : binaryName.substring(packageName.length() + 1));
  }

  /** The name of the class called {@code simpleName} nested in this one. */
  public final ClassName nested(final String simpleName) {
    // Nesting is joined with '$', so the result stays a binary name that Class.forName can load.
    return new ClassName(packageName, className + "$" + simpleName);
  }

  public final String getPackageName() {
    return packageName;
  }

  public final String getClassName() {
    return className;
  }

  /** The binary name, as {@link Class#getName()} gives it and {@link Class#forName} takes it. */
  public final String getQualifiedClassName() {
    // In the default package no leading dot is added.
    return packageName.isEmpty() ? className : packageName + "." + className;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassName)) {
      return false;
    }
    final ClassName other = (ClassName) o;
    // Both parts are compared, so the same class name in two packages counts as different.
    return packageName.equals(other.packageName) && className.equals(other.className);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(packageName, className);
  }

  @Override
  public final String toString() {
    return getQualifiedClassName();
  }
}
