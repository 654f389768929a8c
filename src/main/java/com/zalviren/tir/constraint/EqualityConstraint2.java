/*
 * Models an equality constraint between two type terms. The constructor's assertions reject a side
 * that is a type variable occurring free in the other side. solveLocal turns a constraint with a
 * variable side into a single-variable substitution, and expand breaks wildcard or same-class
 * cases into smaller EqualityConstraint2 or SubtypeConstraint2 constraints. substitute rebuilds
 * the constraint, which reruns those assertions, and decompose never splits it.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EqualityConstraint2 extends Constraint {

  public EqualityConstraint2(TypeTerm left, TypeTerm right) {
    super(left, right, 0);
    // Occur check for a variable on the left: with left = T and right = List<T>, T is free on the
    // right, so the assertion fails when assertions are enabled.
    assert !(left.asVariable().filter(x -> right.freeVariables().contains(x)).isPresent())
        : "Occur check failed: " + left + " = " + right;
    assert !(right.asVariable().filter(x -> left.freeVariables().contains(x)).isPresent())
        : "Occur check failed: " + left + " = " + right;
  }

  @Override
  public final Optional<TypeSubstitution> solveLocal() {
    // Identical sides need no binding, so no substitution is returned; the same empty result is
    // used when neither side is a variable.
    if (left.equals(right)) {
      return Optional.empty();
    }
    Optional<TypeVariable<?>> lvar = left.asVariable();
    Optional<TypeVariable<?>> rvar = right.asVariable();
    if (lvar.isPresent() || rvar.isPresent()) {
      TypeTerm foundLeft;
      TypeTerm foundRight;
      // With only the right side a variable, the sides swap roles so that foundLeft holds that
      // variable and foundRight the other term: List<String> = T gives foundLeft T and foundRight
      // List<String> when the lookup yields null.
      if (!lvar.isPresent()) {
        // If the lhs is not a type var, look up the bounds of the rhs variable.
        foundLeft =
            Optional.ofNullable(TypeEnvironment.EMPTY.lookup(rvar.get()))
                .map(WildcardBounds::toWildcard)
                .orElse(right);
        foundRight = left;
      } else {
        // try to find the bounds for the lhs to substitute it into rhs
        foundLeft =
            Optional.ofNullable(TypeEnvironment.EMPTY.lookup(lvar.get()))
                .map(WildcardBounds::toWildcard)
                .orElse(left);
        foundRight =
            rvar.flatMap(x -> Optional.ofNullable(TypeEnvironment.EMPTY.lookup(x)))
                .map(WildcardBounds::toWildcard)
                .orElse(right);
      }
      // If a variable side was replaced by its bounds wildcard it is no longer a variable, so the
      // other side's variable, if any, is bound instead, and with no variable left the result is
      // empty; T = String with no bounds gives T ↦ String.
      if (!foundLeft.asVariable().isPresent()) {
        return foundRight.asVariable().map(x -> TypeSubstitution.singleton(x, foundLeft));
      } else {
        return foundLeft.asVariable().map(x -> TypeSubstitution.singleton(x, foundRight));
      }
    }
    return Optional.empty();
  }

  @Override
  public final Optional<List<Constraint>> expand(Budget relation) {
    final List<Constraint> constraints;
    // An empty list means the constraint holds with nothing left to solve, while Optional.empty
    // means no rule reduces it.
    if (left.equals(right)) {
      return Optional.of(Collections.emptyList());
    } else if (left instanceof WildcardTypeTerm) {
      return reduceWildcard(left, right);
    } else if (right instanceof WildcardTypeTerm) {
      return reduceWildcard(right, left);
      // We are in the case where either lhs or rhs are concrete.
    } else if (!(left instanceof ClassTypeTerm)) {
      return Optional.empty();
    } else if (!(right instanceof ClassTypeTerm)) {
      return Optional.empty();
    } else if (!((ClassTypeTerm) left).getRawClass().equals(((ClassTypeTerm) right).getRawClass())) {
      return Optional.empty();
    }
    // Both lhs and rhs are instantiations of the same class.
    final TypeTerm[] parameters1 = left.arguments();
    final TypeTerm[] parameters2 = right.arguments();
    assert parameters1.length == parameters2.length
        : "Expecting lhs and rhs to have the same number of parameters, got" + left + " and " + right;
    constraints = new ArrayList<>(parameters1.length);
    for (int i = 0; i < parameters1.length; ++i) {
      constraints.add(new EqualityConstraint2(parameters1[i], parameters2[i]));
    }
    return Optional.of(constraints);
  }

  /**
   * With a lower bound, the other term goes first and the bound second in SubtypeConstraint2; with
   * upper bounds the order flips, each bound first, and an empty upper-bound list gives an empty
   * list.
   */
  private static Optional<List<Constraint>> reduceWildcard(TypeTerm wildcard, TypeTerm other) {
    final WildcardTypeTerm lhs = (WildcardTypeTerm) wildcard;
    // A lower bound gives a single constraint against it.
    if (lhs.getLowerBound().isPresent()) {
      return Optional.of(Collections.singletonList(new SubtypeConstraint2(other, lhs.getLowerBound().get())));
    } else {
      // Otherwise there is one constraint per upper bound.
      return Optional.of(lhs.getUpperBounds().stream()
                            .map(bound -> new SubtypeConstraint2(bound, other))
                            .collect(Collectors.toList()));
    }
  }

  @Override
  public final Constraint substitute(TypeSubstitution substitution) {
    // Building a new constraint reruns the constructor's occur-check assertions on the substituted
    // sides.
    return new EqualityConstraint2(substitution.apply(left), substitution.apply(right));
  }

  @Override
  public final Stream<List<Constraint>> decompose(Function<Class<?>, Stream<? extends Class<?>>> bounds,
      Budget relation) {
    // A single alternative made of this constraint alone, so equality never branches.
    return Stream.of(Collections.singletonList(this));
  }

  @Override
  public String toString() {
    return left + " = " + right;
  }
}
