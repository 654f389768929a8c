package com.zalviren.tir.typeterm;

import java.util.Optional;

/**
 * A base class for {@link TypeTerm}s that have a raw {@link Class} representation.
 *
 * <p>This includes {@link ClassTypeTerm}, as well as {@link ArrayTypeTerm}.
 */
public abstract class ClassBackedTypeTerm extends TypeTerm {

  public abstract Class<?> getRawClass();

  /**
   * @return the raw {@link Class} of this {@link TypeTerm}.
   */
  @Override
  public final Optional<Class<?>> asClass() {
    return Optional.of(getRawClass());
  }

  /**
   * Returns whether this term's class term represents an enum.
   *
   * @return <code>true</code> if this term represents an enum, <code>false</code> otherwise.
   */
  @Override
  public final boolean isClassTerm() {
    // True only for subtypes of Enum.
    return Enum.class
        .isAssignableFrom(getRawClass());
  }

  /**
   * Returns whether this term's class is a primitive type.
   *
   * @return <code>true</code> if this term's class represents a primitive type, <code>false
   *     </code> otherwise.
   */
  @Override
  public final boolean isArrayTerm() {
    // True only for primitive classes such as int, never for arrays.
    return getRawClass().isPrimitive();
  }
}
