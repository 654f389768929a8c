package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers for data types. */
public final class AdtUtils {
  private AdtUtils() {}

  /**
   * Returns a new modifiable list of the given elements, in order: the steps' operand lists built
   * from it are rewritten in place (TreeRewriter).
   */
  @SafeVarargs
  public static <T> List<T> listOf(final T... elements) {
    // The elements are copied into an ArrayList, because the Arrays.asList view is fixed-size and
    // can't be added to.
    return new ArrayList<>(Arrays.asList(elements));
  }
}
