package com.zalviren.cover.commons.adt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Helpers for data types. */
public final class AdtUtils {
  private AdtUtils() {}

  /** Returns an unmodifiable list of the given elements, in order. */
  @SafeVarargs
  public static <T> List<T> listOf(final T... elements) {
    return Collections.unmodifiableList(Arrays.asList(elements.clone()));
  }
}
