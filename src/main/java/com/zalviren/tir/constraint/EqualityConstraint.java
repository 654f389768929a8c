/*
 * Models an equality between two type terms that reduction can neither solve nor expand in place.
 * Progress comes only through decompose, which ConstraintSolver2 calls on a selected constraint.
 * Decompose offers alternative single-constraint sets: a SubtypeConstraint2 of left against right,
 * and, when the right term has a raw class form, another against that raw form.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class EqualityConstraint extends Constraint {

  private EqualityConstraint(final TypeTerm left, final TypeTerm right) {
    // Order 2 sets where ReductionAlgorithm's pending queue places this constraint among others,
    // since lower orders are polled first.
    super(left, right, 2);
  }

  @Override
  final Optional<TypeSubstitution> solveLocal() {
    // With both solveLocal and expand empty, reduce defers this constraint, so the problem stays
    // unsolved until the search decomposes it.
    return Optional.empty();
  }

  @Override
  final Optional<List<Constraint>> expand(Budget limiter) {
    return Optional.empty();
  }

  @Override
  public final Constraint substitute(TypeSubstitution s) {
    return new EqualityConstraint(s.apply(left), s.apply(right));
  }

  @Override
  public final Stream<List<Constraint>> decompose(
      final Function<Class<?>, Stream<? extends Class<?>>> supertypes, Budget budget) {
    // The first alternative is always present; the second exists only when RawClassVisitor finds a
    // raw class, e.g. a right term List<T> also yields left against raw List.
    return Stream.concat(
        Stream.of(Collections.singletonList(new SubtypeConstraint2(left, right))),
        StreamUtils.stream(
                right
                    .accept(RawClassVisitor.INSTANCE)
                    .map(bound -> new SubtypeConstraint2(left, bound)))
            .map(Collections::singletonList));
  }

  @Override
  public String toString() {
    return left + " := " + right;
  }

  /** A visitor that tries to retrieve the raw class term from the type term. */
  private enum RawClassVisitor implements TypeTerm.TypeTermVisitor<Optional<TypeTerm>> {
    INSTANCE;

    @Override
    public final Optional<TypeTerm> visitArrayTypeTerm(final ArrayTypeTerm arrayTypeTerm) {
      // Recurses into the component and rewraps it, so an array of a class term gives an array of
      // its raw term, while an array of a variable gives nothing.
      return arrayTypeTerm.arguments()[0].accept(this).map(ArrayTypeTerm::new);
    }

    @Override
    public final Optional<TypeTerm> visitClassTypeTerm(final ClassTypeTerm classTypeTerm) {
      return Optional.of(TypeTerm.rawTermOf(classTypeTerm.getRawClass()));
    }

    @Override
    public final Optional<TypeTerm> visitRawTypeTerm(final RawTypeTerm rawTypeTerm) {
      return Optional.empty();
    }

    @Override
    public final Optional<TypeTerm> visitVariableTypeTerm(final TypeVariableTerm variableTypeTerm) {
      return Optional.empty();
    }

    @Override
    public final Optional<TypeTerm> visitWildcardTypeTerm(
        final WildcardTypeTerm wildcardTypeTerm) {
      return Optional.empty();
    }
  }
}
