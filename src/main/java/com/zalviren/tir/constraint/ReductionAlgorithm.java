package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.TypeVariable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Part of the inference algorithm. Takes a constraint problem and reduces it to {@link
 * TypeSubstitution} that solve the problem.
 */
public class ReductionAlgorithm {
  /**
   * Ties in order are polled in no fixed sequence, because the priority queue does not keep
   * insertion order.
   */
  private static int compareOrder(Constraint left, Constraint right) {
    return Integer.compare(left.order, right.order);
  }

  /** The queue of constraints that is being considered. */
  private final PriorityQueue<Constraint> pending;

  /** The current solution. */
  private final TypeSubstitution substitution;

  /**
   * Creates a new reduction algorithm.
   *
   * @param initial the initial bindings to begin with
   * @param constraints the constraints the algorithm should take into consideration
   */
  ReductionAlgorithm(final TypeSubstitution initial, final Collection<Constraint> constraints) {
    // constraints with a lower order are polled first
    this.pending =
        new PriorityQueue<>(Integer.max(10, constraints.size()), ReductionAlgorithm::compareOrder);
    // The initial substitution is copied, so merging into this solution leaves the caller's
    // instance unchanged.
    this.pending.addAll(constraints);
    this.substitution = new TypeSubstitution(initial);
  }

  /**
   * Returns the pending constraints with the given one replaced by the replacements, under the
   * current substitution.
   */
  final List<Constraint> replaceWith(Constraint constraint, List<Constraint> replacements) {
    // Identity is used, not equals, so only this very instance is dropped even if an equal
    // constraint is also pending.
    return Stream.concat(
            pending.stream().filter(c -> c != constraint),
            replacements.stream())
        .map(cs -> cs.substitute(substitution))
        .collect(Collectors.toList());
  }

  /**
   * Selects a single constraint to work on: among the constraints on the variable picked by a
   * {@link ConstraintCollector}, the first by the given comparator, or else the first equality
   * constraint.
   */
  final Optional<Constraint> selectConstraint(final Comparator<Constraint> comparator) {
    final ConstraintCollector collector = new ConstraintCollector();
    pending.forEach(collector);
    // With no candidate variable, the fallback returns the first pending equality constraint, or
    // empty if there is none.
    final Optional<TypeVariable<?>> selected =
        collector.candidates().min(collector).map(TypeVariableTerm::getVariable);
    if (!selected.isPresent()) {
      return pending.stream().filter(EqualityConstraint2.class::isInstance).findFirst();
    }
    final Deque<Constraint> deque =
        pending
            .stream()
            .filter(
                c ->
                    c.left.asVariable().equals(selected)
                        || c.right.asVariable().equals(selected))
            .sorted(comparator)
            .collect(Collectors.toCollection(ArrayDeque::new));
    // The selected variable came from pending constraints, so at least one of them mentions it.
    assert !deque.isEmpty() : "No constraints for selected variable";
    return Optional.of(deque.pollFirst());
  }

  /**
   * Executes the algorithm.
   *
   * <p>Repeatedly solves constraints locally, merging and propagating the resulting substitution,
   * or expands them, until no more progress is made.
   *
   * @return whether all constraints were solved
   */
  final boolean reduce(final Budget budget) {
    // The outer loop repeats as long as a pass makes progress; a pass in which every constraint is
    // deferred ends it.
    boolean reduced = true;
    while (reduced) {
      reduced = false;
      final Collection<Constraint> deferred = new LinkedHashSet<>();
      while (!pending.isEmpty()) {

        // Polling takes the lowest order first.
        final Constraint constraint = pending.poll();

        boolean processed = false;

        final Optional<TypeSubstitution> local = constraint.solveLocal();
        if (local.isPresent()) {
          processed = true;
          // we have a valid variable assignment!
          substitution.merge(local.get());
          // and "solve" the rest of the problem using our new knowledge
          final List<Constraint> replaced =
              pending
                  .stream()
                  .map(c -> c.substitute(local.get()))
                  .collect(Collectors.toList());
          // The queue is rebuilt because changing queued elements in place would not restore the
          // heap order.
          pending.clear();
          pending.addAll(replaced);
        } else {
          // we can't generate a unifier unless we expand the constraint into different
          // variations
          final Optional<List<Constraint>> expanded = constraint.expand(budget);
          if (expanded.isPresent()) {
            processed = true;
            // Expansion adds alternatives without dropping the polled constraint's effect; the
            // budget given here limits how far expansion can grow.
            pending.addAll(expanded.get());
          }
        }
        if (processed) {
          reduced = true;
        } else {
          // The set keeps first-seen order and drops duplicates by equals.
          deferred.add(constraint);
        }
      }
      // retry the unprocessed constraints under the current substitution
      deferred.stream().map(c -> c.substitute(substitution)).forEach(pending::add);
    }
    // True only when no constraint was left deferred after the last pass.
    return pending.isEmpty();
  }

  public final TypeSubstitution getSubstitution() {
    return substitution;
  }

  @Override
  public String toString() {
    return "WildcardAwareReductionAlgorithm{"
        + "constraintsToConsider="
        + pending
        + ", partialSubstitution="
        + substitution
        + '}';
  }
}
