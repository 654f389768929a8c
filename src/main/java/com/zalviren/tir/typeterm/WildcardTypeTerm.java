package com.zalviren.tir.typeterm;

import com.zalviren.tir.types.JavaType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The {@link TypeTerm} for a wildcard type argument.
 *
 * <p>A bare {@code ?} has no upper bounds; a lower-bounded wildcard ({@code ? super T}) carries
 * only its lower bound.
 */
public final class WildcardTypeTerm extends TypeTerm {

  /**
   * Null means no lower bound; when set, upperBounds is always empty, as every factory ensures.
   */
  @Nullable private final TypeTerm lowerBound;

  private final List<TypeTerm> upperBounds;

  private WildcardTypeTerm(@Nullable TypeTerm lowerBound, List<TypeTerm> upperBounds) {
    this.lowerBound = lowerBound;
    this.upperBounds = Collections.unmodifiableList(upperBounds);
  }

  /** @return {@code ? extends B1 & B2 ...}, or the bare {@code ?} for an empty list. */
  public static WildcardTypeTerm withUpperBounds(List<TypeTerm> upperBounds) {
    return new WildcardTypeTerm(null, upperBounds);
  }

  /** @return {@code ? extends bound}. */
  public static WildcardTypeTerm withUpperBound(TypeTerm bound) {
    return withUpperBounds(Collections.singletonList(bound));
  }

  /** @return {@code ? super bound}. */
  public static WildcardTypeTerm withLowerBound(TypeTerm bound) {
    return new WildcardTypeTerm(bound, Collections.emptyList());
  }

  public Optional<TypeTerm> getLowerBound() {
    return Optional.ofNullable(lowerBound);
  }

  public List<TypeTerm> getUpperBounds() {
    return upperBounds;
  }

  /** @return a wildcard with the given upper bounds and no lower bound. */
  public WildcardTypeTerm replaceUpperBounds(List<TypeTerm> bounds) {
    // This wildcard's own bounds are not kept: a lower bound on this wildcard is absent from the
    // result.
    return withUpperBounds(bounds);
  }

  /** @return a wildcard with the given lower bound, which carries no upper bounds. */
  public WildcardTypeTerm replaceLowerBound(TypeTerm bound) {
    return withLowerBound(bound);
  }

  @Override
  public TypeTerm[] arguments() {
    // For ? super T the only argument is T, so freeVariables gives {T}.
    if (lowerBound != null) {
      return new TypeTerm[] {lowerBound};
    }
    return upperBounds.toArray(new TypeTerm[0]);
  }

  @Override
  public boolean hasWildcard() {
    return true;
  }

  /**
   * ? extends A & B converts to a spec bounded by A alone, so fromSpec gives back ? extends A.
   */
  @Override
  public JavaType toSpec() {
    if (lowerBound != null) {
      return JavaType.withBound(JavaType.BoundKind.LowerBound, lowerBound.toSpec());
    }
    // A spec carries one bound only: the first upper bound, or Object for the bare wildcard.
    return JavaType.withBound(
        JavaType.BoundKind.UpperBound,
        upperBounds.isEmpty() ? JavaType.OBJECT : upperBounds.get(0).toSpec());
  }

  @Override
  public TypeTerm mapTerms(UnaryOperator<TypeTerm> map) {
    if (lowerBound != null) {
      // The kind is kept: a mapped ? super T stays lower-bounded.
      return withLowerBound(map.apply(lowerBound));
    }
    return withUpperBounds(upperBounds.stream().map(map).collect(Collectors.toList()));
  }

  @Override
  public <T> T accept(TypeTermVisitor<T> visitor) {
    return visitor.visitWildcardTypeTerm(this);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof WildcardTypeTerm)) {
      return false;
    }
    WildcardTypeTerm that = (WildcardTypeTerm) o;
    // Upper bound order counts: ? extends A & B differs from ? extends B & A.
    return Objects.equals(lowerBound, that.lowerBound) && upperBounds.equals(that.upperBounds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(lowerBound, upperBounds);
  }

  @Override
  public String toString() {
    if (lowerBound != null) {
      return "? super " + lowerBound;
    }
    if (upperBounds.isEmpty()) {
      return "?";
    }
    return upperBounds.stream().map(Object::toString).collect(Collectors.joining(" & ", "? extends ", ""));
  }
}
