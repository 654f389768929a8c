package com.zalviren.cover.commons.adt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** A table of key-value mappings; a later put for the same key replaces the earlier value. */
public final class MappingTable<K, V> {
  /**
   * A LinkedHashMap keeps first-insertion order. Putting a key again replaces its value without
   * moving it.
   */
  private final Map<K, V> entries = new LinkedHashMap<>();

  public final void put(final K key, final V value) {
    entries.put(key, value);
  }

  /** Returns the value mapped to {@code key}, or empty if there is none. */
  public final Optional<V> find(final K key) {
    // A key mapped to null can't be told from an absent key: both give empty.
    return Optional.ofNullable(entries.get(key));
  }

  /** Returns an unmodifiable view of the mappings, in insertion order. */
  public final Map<K, V> asMap() {
    return Collections.unmodifiableMap(entries);
  }
}
