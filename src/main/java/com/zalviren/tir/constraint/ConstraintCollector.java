package com.zalviren.tir.constraint;

import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.TypeVariable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Counts, over the constraints it is given, how often each type variable stands alone on either
 * side of a constraint, and orders the variables so that the most often constrained one comes
 * first (is the minimum); ties keep the order in which the variables were first seen.
 */
final class ConstraintCollector implements Consumer<Constraint>, Comparator<TypeVariableTerm> {

  private final Map<TypeVariable<?>, Integer> occurrences = new LinkedHashMap<>();

  @Override
  public void accept(final Constraint constraint) {
    // A variable on both sides of one constraint counts twice.
    constraint.left.asVariable().ifPresent(v -> occurrences.merge(v, 1, Integer::sum));
    constraint.right.asVariable().ifPresent(v -> occurrences.merge(v, 1, Integer::sum));
  }

  /** @return the variables seen, in the order they were first seen. */
  Stream<TypeVariableTerm> candidates() {
    // Each call wraps the variables in new TypeVariableTerm objects.
    return occurrences.keySet().stream().map(TypeVariableTerm::new);
  }

  @Override
  public int compare(final TypeVariableTerm left, final TypeVariableTerm right) {
    // The arguments are swapped to sort by descending count; a variable never seen counts 0 and
    // sorts after every seen one.
    return Integer.compare(
        occurrences.getOrDefault(right.getVariable(), 0),
        occurrences.getOrDefault(left.getVariable(), 0));
  }
}
