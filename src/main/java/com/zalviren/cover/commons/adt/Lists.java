package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Helpers for lists. */
public final class Lists {
  private Lists() {}

  /** Returns an unmodifiable list of the elements of {@code list} followed by {@code tail}. */
  @SafeVarargs
  public static <T> List<T> append(final List<? extends T> list, final T... tail) {
    // The result is a copy, so later changes to list don't reach it. An empty tail gives an
    // unmodifiable copy of list.
    final List<T> result = new ArrayList<>(list.size() + tail.length);
    result.addAll(list);
    result.addAll(Arrays.asList(tail));
    return Collections.unmodifiableList(result);
  }
}
