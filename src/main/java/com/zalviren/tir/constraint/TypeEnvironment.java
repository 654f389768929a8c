package com.zalviren.tir.constraint;

import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;

/** A type environment that maps type variables to their wildcard bounds. */
public class TypeEnvironment {
  /**
   * Shared instance; adding bindings to it would affect every user.
   */
  static final TypeEnvironment EMPTY = new TypeEnvironment();

  private final Map<ClassTypeTerm, ClassTypeTerm> classBindings = new LinkedHashMap<>();

  private final Map<WildcardTypeTerm, TypeVariable<?>> wildcardBindings = new LinkedHashMap<>();

  /** A mapping from variables to their bounds. */
  private final Map<TypeVariable<?>, WildcardBounds> variableBounds;

  @VisibleForTesting
  private TypeEnvironment(LinkedHashMap<TypeVariable<?>, WildcardBounds> variableBounds) {
    // The given map is copied, so later changes to it do not reach this environment.
    this.variableBounds = new LinkedHashMap<>(variableBounds);
  }

  public TypeEnvironment() {
    this(new LinkedHashMap<>());
  }

  /** Returns the bounds of the given variable, or null if it has none. */
  public final WildcardBounds lookup(final TypeVariable<?> tag) {
    // Null means no bounds, so callers must check for it.
    return variableBounds.get(tag);
  }

  @Override
  public String toString() {
    return variableBounds
        .entrySet()
        .stream()
        .map(entry -> String.format("%s %s", entry.getKey(), entry.getValue()))
        .collect(Collectors.joining("; "));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final TypeEnvironment that = (TypeEnvironment) o;
    // Only variable bounds count for equality and hashing; the class and wildcard bindings are
    // ignored.
    return variableBounds.equals(that.variableBounds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(variableBounds);
  }

  /**
   * Adds the given terms to the upper bounds.
   *
   * @param bounds the upper bounds to add
   * @param original the bounds so far, or null if there are none
   * @return the set of bounds with the terms added into the upper bounds.
   */
  private static WildcardBounds merge(final List<TypeTerm> bounds, final WildcardBounds original) {
    if (original == null) {
      // With no earlier bounds the result has no super bound, and the list is copied so the
      // caller's list is not shared.
      return new WildcardBounds(null, new ArrayList<>(bounds));
    } else {
      return new WildcardBounds(
          original.superBound,
          Stream.concat(original.upperBounds.stream(), bounds.stream())
              .collect(Collectors.toList()));
    }
  }

  private static TypeVariable freshVariable() {
    return new FreshTypeVariable<>();
  }
}
