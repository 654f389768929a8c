package com.zalviren.cover.commons.collect;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/** Collectors that keep the encounter order of the stream. */
public final class SetCollectors {
  private SetCollectors() {}

  /** Collects into a set that iterates in encounter order. */
  public static <T> Collector<T, ?, Set<T>> toSet() {
    // Duplicates keep the position of their first occurrence.
    return Collectors.toCollection(LinkedHashSet::new);
  }

  /**
   * Collects into a map that iterates in encounter order; a duplicate key throws
   * IllegalStateException.
   */
  public static <T, K, V> Collector<T, ?, Map<K, V>> toMap(
      final Function<? super T, ? extends K> keyMapper,
      final Function<? super T, ? extends V> valueMapper) {
    // A null value throws NullPointerException, since Collectors.toMap merges each value into the
    // map.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        (left, right) -> {
          // A duplicate key is rejected instead of keeping either value. The message names both
          // values.
          throw new IllegalStateException("Duplicate key for values " + left + " and " + right);
        },
        LinkedHashMap::new);
  }
}
