package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.TypeVariable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Solves reference-based type constraints by a search over the decompositions of a selected
 * constraint, reducing each candidate problem to a {@link TypeSubstitution}.
 */
public final class ConstraintSolver2 {

  private final ClassNameResolver classHierarchy;

  public ConstraintSolver2(final ClassNameResolver classHierarchy) {
    this.classHierarchy = classHierarchy;
  }

  /**
   * Searches for a substitution that satisfies all given constraints. Problems that can't be
   * reduced are extended with the decompositions of a selected constraint.
   */
  final Optional<TypeSubstitution> solve(final List<Constraint> input) {
    // States are tried in order of their ids rather than by cost.
    final PriorityQueue<SearchState> queue = new PriorityQueue<>(SearchState.ORDER_BY_ID);

    // One budget is shared by every reduction, reachability estimate and decomposition in this
    // search.
    final Budget budget = new Budget(5_000);
    queue.add(new SearchState(input));

    while (!queue.isEmpty()) {
      final SearchState node = queue.poll();

      final ReductionAlgorithm problem = node.toProblem();

      // The first state that reduces completely wins; later alternatives are not examined.
      if (problem.reduce(budget)) {
        return Optional.of(problem.getSubstitution());
      }

      final Optional<Constraint> selected =
          problem.selectConstraint(
              Comparator.comparing(
                  constraint -> {
                    // Object as right bound gets the largest estimate, so such constraints are
                    // picked last.
                    if (constraint.right.asClass().equals(Optional.of(Object.class))) {
                      // consider constraints with an Object bound last
                      return Integer.MAX_VALUE;
                    }

                    int complexityEstimate;
                    // estimate the complexity of each constraint:
                    // 1. equality
                    if (constraint instanceof EqualityConstraint2) {
                      complexityEstimate = 1;
                    } else
                    // 2. free variable on right
                    if (constraint.right.asVariable().isPresent()) {
                      // Subtype constraints count three times as many candidates as others, so
                      // with three reachable types a subtype constraint scores 9 and any other 3.
                      final int erasure = constraint instanceof SubtypeConstraint ? 3 : 1;
                      final int estimate =
                          TypeUtils2.reachableTypes(constraint.left, budget).size();
                      complexityEstimate = erasure * estimate;
                    } else
                    // right is a known class and left is a variable
                    if (constraint.left.asVariable().isPresent()
                        && constraint.right.asClass().isPresent()) {
                      final int erasure = constraint instanceof SubtypeConstraint ? 3 : 1;
                      // The estimate is the number of classes the hierarchy yields for the right
                      // class name.
                      final int estimate =
                          classHierarchy
                              .apply(constraint.right.asClass().get().getName())
                              .mapToInt(c -> 1)
                              .sum();
                      complexityEstimate = erasure * estimate;
                    } else {
                      // otherwise prefer constraints other than SubtypeConstraint2
                      complexityEstimate =
                          Integer.MAX_VALUE / ((constraint instanceof SubtypeConstraint2) ? 1 : 2);
                    }
                    return complexityEstimate;
                  }));
      // When nothing is selected this state adds no successors and is dropped.
      selected.ifPresent(
          constraint ->
              constraint
                  .decompose(this::supertypesOf, budget)
                  .map(node.extendWith(problem, constraint))
                  .forEach(queue::add));
    }
    return Optional.empty();
  }

  /** The type itself followed by the types the class hierarchy yields for it. */
  private Stream<? extends Class<?>> supertypesOf(final Class<?> type) {
    // The type is listed first and repeats are removed.
    return Stream.concat(Stream.of(type), classHierarchy.apply(type.getName())).distinct();
  }

  /**
   * Solves the constraints and then binds every free variable that the solution leaves open to a
   * solution of its declared bounds, or of Object if it has none.
   *
   * @param constraints the type inference constraints
   * @return a substitution if at least one is found
   */
  final Optional<TypeSubstitution> solveWithBounds(final List<Constraint> constraints) {
    // All the initial variables have bounds, even if only <T extends Object>. All of these need
    // bindings in the solution.
    final Deque<TypeVariable<?>> variables =
        constraints
            .stream()
            .flatMap(cs -> Stream.of(cs.left, cs.right))
            .map(TypeTerm::freeVariables)
            .flatMap(Collection::stream)
            .collect(Collectors.toCollection(ArrayDeque::new));

    final Optional<TypeSubstitution> fixed = solve(constraints);
    if (!fixed.isPresent()) {
      return Optional.empty();
    }

    final TypeSubstitution result = fixed.get();
    // Variables already bound by the solution need no bound resolution.
    variables.removeAll(result.getMappings().keySet());
    while (!variables.isEmpty()) {
      final TypeVariable<?> variable = variables.poll();
      final TypeVariableTerm variableTerm = new TypeVariableTerm(variable);

      List<TypeTerm> bounds = TypeTerm.fromBounds(Arrays.asList(variable.getBounds()));
      if (bounds.isEmpty()) {
        // A variable with no declared bounds is treated as bounded by Object.
        bounds = Collections.singletonList(com.zalviren.tir.types.TypeUtils2.objectType);
      }
      final Unifier2 unifier = new Unifier2(this.classHierarchy);
      // Bounds are put under the current result first, so they may mention variables already
      // solved.
      bounds.stream().map(result::apply).forEach(bound -> unifier.bind(variableTerm).bound(bound));

      final Optional<TypeSubstitution> solved = unifier.solve();
      if (!solved.isPresent()) {
        // One variable whose bounds cannot be met makes the whole solution fail.
        return Optional.empty();
      }
      result.merge(solved.get());
      // One solve may bind more variables than the one polled; those are not processed again.
      variables.removeAll(solved.get().getMappings().keySet());
    }

    return Optional.of(result);
  }
}
