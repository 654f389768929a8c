package com.zalviren.tir.typeterm;

import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A mapping from type variables to {@link TypeTerm}s, applied to terms by replacing each bound
 * variable with its term.
 *
 * <p>{@link #bind} keeps the mapping idempotent: the bound term is put under the mapping first,
 * and the new binding is applied to the terms already bound. A binding whose term mentions its own
 * variable fails the occurs check with a {@link SubstitutionCycleException}.
 */
public final class TypeSubstitution {

  /**
   * Insertion order is kept, so toString lists bindings in the order they were first bound;
   * rebinding a variable keeps its first position.
   */
  private final Map<TypeVariable<?>, TypeTerm> mappings;

  public TypeSubstitution() {
    this.mappings = new LinkedHashMap<>();
  }

  /** Copies the bindings of the given substitution; later changes to either do not show in the other. */
  public TypeSubstitution(TypeSubstitution other) {
    this.mappings = new LinkedHashMap<>(other.mappings);
  }

  /** Binds each variable to the term at the same index. */
  public static TypeSubstitution fromArrays(TypeVariable<?>[] variables, TypeTerm[] terms)
      throws SubstitutionCycleException {
    TypeSubstitution substitution = new TypeSubstitution();
    // terms needs at least as many entries as variables: extra terms are ignored, and too few
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < variables.length; i++) {
      substitution.bind(variables[i], terms[i]);
    }
    return substitution;
  }

  public static TypeSubstitution fromMap(Map<TypeVariable<?>, TypeTerm> map)
      throws SubstitutionCycleException {
    TypeSubstitution substitution = new TypeSubstitution();
    for (Map.Entry<TypeVariable<?>, TypeTerm> entry : map.entrySet()) {
      substitution.bind(entry.getKey(), entry.getValue());
    }
    return substitution;
  }

  /** A substitution with the single binding, without occurs check. */
  public static TypeSubstitution singleton(TypeVariable<?> variable, TypeTerm term) {
    TypeSubstitution substitution = new TypeSubstitution();
    substitution.addBinding(variable, term);
    return substitution;
  }

  /**
   * Binds the variable to the term under this substitution, and applies the new binding to the
   * terms already bound.
   *
   * @throws SubstitutionCycleException if the term, under this substitution, mentions the variable
   */
  public void bind(TypeVariable<?> variable, TypeTerm term) throws SubstitutionCycleException {
    // Resolving first keeps stored terms free of bound variables: with U := String already bound,
    // binding T := List<U> stores List<String>.
    TypeTerm resolved = apply(term);
    // Binding a variable to itself is no cycle: it is kept as the identity binding.
    if (!resolved.equals(new TypeVariableTerm(variable))
        && resolved.freeVariables().contains(variable)) {
      throw new SubstitutionCycleException(toString(), variable, term);
    }
    TypeSubstitution added = singleton(variable, resolved);
    // Earlier terms are rewritten before the put, so with T := List<U> bound, binding U := String
    // turns it into T := List<String>.
    mappings.replaceAll((v, t) -> added.apply(t));
    mappings.put(variable, resolved);
  }

  /** Puts the binding as it is, without occurs check and without touching the other bindings. */
  public void addBinding(TypeVariable<?> variable, TypeTerm term) {
    mappings.put(variable, term);
  }

  /**
   * Binds every binding of the other substitution into this one.
   *
   * @throws IllegalStateException if a binding fails the occurs check
   */
  public void merge(TypeSubstitution other) {
    for (Map.Entry<TypeVariable<?>, TypeTerm> entry : other.mappings.entrySet()) {
      try {
        bind(entry.getKey(), entry.getValue());
      } catch (SubstitutionCycleException e) {
        // Bindings merged before the failing one remain in this substitution.
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
  }

  /** Replaces every bound variable in the term by its binding. */
  public TypeTerm apply(TypeTerm term) {
    Optional<TypeVariable<?>> variable = term.asVariable();
    if (variable.isPresent()) {
      // One lookup, with no repeated application; an unbound variable is returned unchanged.
      return mappings.getOrDefault(variable.get(), term);
    }
    return term.mapTerms(this::apply);
  }

  /** @return an unmodifiable view of the bindings. */
  public Map<TypeVariable<?>, TypeTerm> getMappings() {
    return Collections.unmodifiableMap(mappings);
  }

  @Override
  public String toString() {
    return mappings.entrySet().stream()
        .map(e -> e.getKey().getTypeName() + " := " + e.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
