package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;

/** Helpers for {@link Optional}. */
public final class Optionals {
  private Optionals() {}

  /** Returns the first optional if it holds a value, otherwise the second. */
  public static <T> Optional<T> firstPresent(final Optional<T> first, final Optional<T> second) {
    return first.isPresent() ? first : second;
  }

  /**
   * Collects optionals into one optional list: present, holding the values in order, only if every
   * optional is present; empty as soon as one is empty.
   */
  public static <T> Collector<Optional<T>, ?, Optional<List<T>>> toOptionalList() {
    // Every optional is collected first and checked only at the end, so an empty one doesn't cut
    // the stream short.
    return Collector.<Optional<T>, List<Optional<T>>, Optional<List<T>>>of(
        ArrayList::new,
        List::add,
        (left, right) -> {
          // Right is appended after left, so a parallel stream keeps encounter order.
          left.addAll(right);
          return left;
        },
        all -> {
          // An empty stream gives a present, empty list.
          final List<T> values = new ArrayList<>(all.size());
          for (final Optional<T> item : all) {
            if (!item.isPresent()) {
              return Optional.empty();
            }
            values.add(item.get());
          }
          return Optional.of(values);
        });
  }
}
