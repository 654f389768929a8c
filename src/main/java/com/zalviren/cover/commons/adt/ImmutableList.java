package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds unmodifiable lists. */
public final class ImmutableList {
  private ImmutableList() {}

  /** Returns an unmodifiable list of {@code head} followed by the elements of {@code tail}. */
  public static <T> List<T> concat(final T head, final List<? extends T> tail) {
    // Sized for head plus tail. The result is a copy, so later changes to tail don't reach it.
    final List<T> result = new ArrayList<>(tail.size() + 1);
    result.add(head);
    result.addAll(tail);
    return Collections.unmodifiableList(result);
  }
}
