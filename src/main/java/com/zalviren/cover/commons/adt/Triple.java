/*
 * Holds three values in public final fields, which are set once through of. Objects.equals
 * compares each component, so a null component is allowed and matches only null. hashCode mixes
 * the same three components, so equal triples hash alike.
 */
package com.zalviren.cover.commons.adt;

import java.util.Objects;

/** An immutable triple of three values; equal when all three values are equal. */
public final class Triple<A, B, C> {
  public final A first;
  public final B second;
  public final C third;

  private Triple(final A first, final B second, final C third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public static <A, B, C> Triple<A, B, C> of(final A first, final B second, final C third) {
    return new Triple<>(first, second, third);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Triple)) {
      return false;
    }
    final Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
    return Objects.equals(first, other.first)
        && Objects.equals(second, other.second)
        && Objects.equals(third, other.third);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(first, second, third);
  }

  @Override
  public final String toString() {
    // Null components print as "null": Triple.of(1, null, "x") gives (1, null, x).
    return "(" + first + ", " + second + ", " + third + ")";
  }
}
