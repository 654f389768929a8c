package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;

import com.google.common.base.Objects;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** A reference-based type system constraint between two type terms. */
public abstract class Constraint {
  protected final TypeTerm left;
  protected final TypeTerm right;
  /**
   * Lower values are polled first by the reduction queue.
   */
  public final int order;

  public Constraint(final TypeTerm left, final TypeTerm right, final int order) {
    this.order = order;
    this.left = left;
    this.right = right;
  }

  /** Substitutes the parameters of the given class term by its arguments in the given terms. */
  static TypeTerm[] resolveArgs(final ClassTypeTerm toResolve, final List<TypeTerm> arguments) {
    // The parameters of the raw class are bound to the term's own arguments; for example
    // List<String> maps the list parameter to String in every given term.
    final TypeSubstitution nonCapture =
        TypeUtils2.bindParameters(toResolve.getRawClass(), toResolve.arguments());
    return arguments.stream().map(nonCapture::apply).toArray(TypeTerm[]::new);
  }

  /** Simplify this type constraint as much as possible. */
  abstract Optional<TypeSubstitution> solveLocal();

  /**
   * If this constraint can't be simplified in isolation, expand the constraint search space to
   * explore different type hierarchy paths that may contain a solution.
   */
  abstract Optional<List<Constraint>> expand(Budget limiter);

  /** Replace inference variables in the constraint with terms provided in the given mapping. */
  public abstract Constraint substitute(TypeSubstitution mapping);

  @Override
  public int hashCode() {
    // Equality and hash use only the two terms, not the order, so two constraints of one class
    // with the same terms are equal whatever their order.
    return Objects.hashCode(left, right);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Comparing exact classes keeps a subtype and an equality constraint on the same terms
    // unequal.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Constraint other = (Constraint) obj;
    return Objects.equal(this.left, other.left) && Objects.equal(this.right, other.right);
  }

  /**
   * Attempt to break this constraint down into simpler constraints. The resulting sets are
   * alternative solutions, any one of which is sufficient to find a solution.
   */
  public abstract Stream<List<Constraint>> decompose(
      final Function<Class<?>, Stream<? extends Class<?>>> supertypes, Budget budget);
}
