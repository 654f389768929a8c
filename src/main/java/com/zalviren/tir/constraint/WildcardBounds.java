/*
 * Holds a wildcard's bounds as an optional lower (super) bound plus a list of upper bounds, with
 * value equality and a readable form. toWildcard turns them back into a wildcard term. When a
 * super bound is present it picks the lower-bound form and drops the upper bounds.
 */
package com.zalviren.tir.constraint;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import javax.annotation.Nullable;

public final class WildcardBounds {

  @Nullable public final TypeTerm superBound;

  public final List<TypeTerm> upperBounds;

  public WildcardBounds(@Nullable final TypeTerm superBound, final List<TypeTerm> upperBounds) {
    this.superBound = superBound;
    // unmodifiableList is a read-only view rather than a copy, so later changes to the caller's
    // list show through.
    this.upperBounds = Collections.unmodifiableList(upperBounds);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final WildcardBounds other = (WildcardBounds) o;
    return Objects.equals(this.superBound, other.superBound)
        && this.upperBounds.equals(other.upperBounds);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.superBound, this.upperBounds);
  }

  @Override
  public final String toString() {
    if (superBound == null) {
      // Upper bounds [A, B] print as "extends A, B", and an empty list prints just "extends ".
      return upperBounds.stream().map(Object::toString).collect(Collectors.joining(", ", "extends ", ""));
    } else {
      return String.format("super %s extends %s", superBound, upperBounds.stream().map(Object::toString).collect(Collectors.joining(", ")));
    }
  }

  public final TypeTerm toWildcard() {
    if (superBound == null) {
      return WildcardTypeTerm.withUpperBounds(upperBounds);
    } else {
      return WildcardTypeTerm.withLowerBound(superBound);
    }
  }
}
