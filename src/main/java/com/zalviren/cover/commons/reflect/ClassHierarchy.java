package com.zalviren.cover.commons.reflect;

import javax.annotation.Nullable;

/** Navigation of the nesting of classes. */
public final class ClassHierarchy {
  private ClassHierarchy() {}

  /**
   * The class that immediately encloses {@code type} (for a local or anonymous class, the class of
   * the enclosing method), or null for a top-level class.
   */
  @Nullable
  public static Class<?> getEnclosingClass(final Class<?> type) {
    // A static nested class also gets its outer class here, not only inner classes.
    return type.getEnclosingClass();
  }
}
