/*
 * Holds two values in public final fields. Objects.equals compares each component, so a null
 * component matches only null, and hashCode mixes the same two components so equal pairs hash
 * alike.
 */
package com.zalviren.cover.commons.adt;

import java.util.Objects;

/** An immutable pair of two values; equal when both values are equal. */
public final class Pair<A, B> {
  public final A first;
  public final B second;

  private Pair(final A first, final B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> of(final A first, final B second) {
    return new Pair<>(first, second);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof check ignores type arguments, so any two pairs with equal components are
    // equal, whatever their declared types.
    if (!(o instanceof Pair)) {
      return false;
    }
    final Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public final String toString() {
    return "(" + first + ", " + second + ")";
  }
}
