package com.zalviren.tir.typeterm;

import com.zalviren.tir.constraint.FreshTypeVariable;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/** The {@link TypeTerm} for a type variable, either declared or fresh. */
public final class TypeVariableTerm extends TypeTerm {

  private final TypeVariable<?> variable;

  public TypeVariableTerm(TypeVariable<?> variable) {
    this.variable = variable;
  }

  /** @return a term for a new variable that is equal to no other. */
  public static TypeVariableTerm fresh() {
    return new TypeVariableTerm(new FreshTypeVariable<>());
  }

  public TypeVariable<?> getVariable() {
    return variable;
  }

  /** @return the declared bounds of the variable as terms. */
  public List<TypeTerm> bounds() {
    return fromBounds(Arrays.asList(variable.getBounds()));
  }

  @Override
  public Optional<TypeVariable<?>> asVariable() {
    return Optional.of(variable);
  }

  @Override
  public Set<TypeVariable<?>> freeVariables() {
    // The variable's declared bounds are not included: for T extends Comparable<U> only T is
    // reported.
    return Collections.singleton(variable);
  }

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
    // An unresolved variable shows as Object in a spec, as in ClassTypeTerm.toSpec.
    return JavaType.OBJECT;
  }

  @Override
  public TypeTerm mapTerms(UnaryOperator<TypeTerm> map) {
    // TypeSubstitution.apply checks asVariable before calling mapTerms, so substitution never
    // relies on this.
    return this;
  }

  @Override
  public <T> T accept(TypeTermVisitor<T> visitor) {
    return visitor.visitVariableTypeTerm(this);
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash follow the wrapped variable, which lets TypeSubstitution.bind recognise
    // the identity binding T := T.
    return o instanceof TypeVariableTerm && ((TypeVariableTerm) o).variable.equals(variable);
  }

  @Override
  public int hashCode() {
    return variable.hashCode();
  }

  @Override
  public String toString() {
    return variable.getTypeName();
  }
}
