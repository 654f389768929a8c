package com.zalviren.tir.typeterm;

import com.zalviren.tir.types.JavaType;

import java.util.function.UnaryOperator;

/**
 * {@link RawTypeTerm} is a special type term standing for the type arguments of a raw use of a
 * parameterized {@link ClassTypeTerm}/{@link Class}, where no type-bounds are given for its
 * formal type parameters.
 */
public class RawTypeTerm extends TypeTerm {

  /**
   * A single shared instance; constructor and mapTerms return it, and equality is by type only.
   */
  public static final RawTypeTerm INSTANCE = new RawTypeTerm();

  private RawTypeTerm() {}

  @Override
  public TypeTerm[] arguments() {
    return new TypeTerm[0];
  }

  @Override
  public boolean hasWildcard() {
    return false;
  }

  @Override
  public JavaType toSpec() {
    // A raw argument shows as Object in a spec.
    return JavaType.OBJECT;
  }

  @Override
  public final TypeTerm mapTerms(UnaryOperator<TypeTerm> map) {
    return INSTANCE;
  }

  @Override
  public final <T> T accept(TypeTermVisitor<T> visitor) {
    return visitor.visitRawTypeTerm(this);
  }

  @Override
  public String toString() {
    return "(raw)";
  }

  @Override
  public boolean equals(Object o) {
    // No hashCode override accompanies this equals.
    return o instanceof RawTypeTerm;
  }
}
