package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.methodutil.ReflectionHelpers;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the solved type variables together with the remaining constraints between type terms.
 */
public final class ConstraintSolver {
  // the solved variables and equations of the form [tv := term]
  private final List<Pair<TypeVariable<?>, TypeTerm>> solvedVariables;

  // the equality or subtyping constraints linking the type variables and terms.
  private final List<TypeConstraint> constraints;

  public ConstraintSolver() {
    this.solvedVariables = new ArrayList<>();
    this.constraints = new ArrayList<>();
  }

  /**
   * @return the solved variables and equations of the form [tv := term]
   */
  public final List<Pair<TypeVariable<?>, TypeTerm>> getSolvedVariables() {
    return solvedVariables;
  }

  /**
   * @return the equality or subtyping constraints linking the type variables and terms.
   */
  public final List<TypeConstraint> getConstraints() {
    return constraints;
  }

  /** Records the solution for a variable; each variable can be solved only once. */
  public final void addSolution(TypeVariable<?> variable, TypeTerm value) {
    // Linear scan; a second solution for the same variable is rejected instead of overwriting the
    // first.
    boolean duplicate =
        solvedVariables.stream().anyMatch(pair -> pair.first.equals(variable));
    if (duplicate) {
      throw new IllegalArgumentException("all lhs variables in solved equations should be distinct");
    }
    solvedVariables.add(Pair.of(variable, value));
  }

  /**
   * Solves the equations with an unsolved variable on the left and substitutes all solutions into
   * the remaining constraints.
   */
  static ConstraintSolver solve(
      List<Pair<TypeVariable<?>, TypeTerm>> solvedVars, List<TypeConstraint> unsolved)
      throws SubstitutionCycleException {
    ConstraintSolver solvedConstraints = new ConstraintSolver();
    // Insertion order is kept so the first equation for a variable wins and later ones stay as
    // constraints.
    Set<TypeVariable<?>> solvedSet = new LinkedHashSet<>();
    // add all the pre-defined solution variables and track existing variables
    for (Pair<TypeVariable<?>, TypeTerm> pair : solvedVars) {
      solvedSet.add(pair.first);
      solvedConstraints.solvedVariables.add(pair);
    }
    List<TypeConstraint> constraints = new ArrayList<>();
    for (TypeConstraint constraint : unsolved) {
      Optional<TypeVariable<?>> maybeLhsVar = constraint.lhs.asVariable();
      if (isTrivial(constraint)) {
        continue;
      } else if (!maybeLhsVar.isPresent() || !constraint.isEquality || !solvedSet.add(maybeLhsVar.get())) {
        // if this is not an equation or its variable is already solved, keep it as a remaining constraint.
        constraints.add(constraint);
      } else {
        // if it's an equation with a unique LHS add this solution to the map
        TypeVariable<?> lhsVar = maybeLhsVar.get();
        solvedConstraints.addSolution(lhsVar, constraint.rhs);
      }
    }
    // Substitution is built after all solutions are gathered, so every remaining constraint sees
    // every solution.
    TypeSubstitution substitution = solvedConstraints.buildSubstitution();
    constraints.stream()
        .map(
            constraint -> TypeUtils2.substitute(substitution, constraint))
        .forEach(solvedConstraints.constraints::add);
    return solvedConstraints;
  }

  final TypeSubstitution buildSubstitution() throws SubstitutionCycleException {
    // Collectors.toMap throws on duplicate keys; addSolution keeps keys distinct.
    return TypeSubstitution.fromMap(
        solvedVariables
            .stream()
            .collect(Collectors.toMap(lhsVar -> lhsVar.first, rhsTerm -> rhsTerm.second)));
  }

  /**
   * Replaces free type variables remaining in the results with {@code Object}.<br>
   * Example:
   *
   * <pre>{@code <T, U> U toList(T t);}</pre>
   *
   * <p>Using the free type variable <i>ξ</i> implies {@code <T> ξ toList(T t);}.<br>
   * By answering <i>ξ = Object</i>, we get {@code <T> Object toList(T t);}.<br>
   * Similarly, we could answer <i>ξ = T</i> and get {@code <T> T toList(T t);}.
   */
  public final void bindFreeVariables() throws SubstitutionCycleException {
    ClassTypeTerm objectTerm = new ClassTypeTerm(Object.class);
    TypeSubstitution substitution = buildSubstitution();
    Set<TypeVariable<?>> freeVariables = new LinkedHashSet<>();
    // Variables reachable only through right-hand sides are bound to Object, for example [T :=
    // List<U>] adds [U := Object].
    for (final Pair<TypeVariable<?>, TypeTerm> variable : solvedVariables) {
      TypeTerm bindRhs = substitution.apply(variable.second);
      freeVariables.addAll(bindRhs.freeVariables());
    }
    for (TypeVariable<?> var : freeVariables) {
      addSolution(var, objectTerm);
    }
  }

  /**
   * Removes trivial constraints like <i>ξ0 = ξ0</i> and moves a variable on the right of an
   * equation to the left.
   */
  final void simplifyConstraints() {
    constraints.removeIf(ConstraintSolver::isTrivial);
    for (int i = 0; i < constraints.size(); i++) {
      TypeConstraint c = constraints.get(i);
      if (c.isEquality && c.rhs instanceof TypeVariableTerm) {
        // Turning x = ξ into ξ = x lets solveEquations pick the variable up as a solution.
        constraints.set(i, TypeConstraint.builderFor(c.rhs).equalTo(c.lhs));
      }
    }
  }

  private static boolean isTrivial(TypeConstraint c) {
    return c.rhs.equals(c.lhs);
  }

  /**
   * Checks the constraints between class types, removing those that hold and failing on those that
   * do not.
   */
  public final void checkConsistency() throws Unifier.UnificationException {
    for (Iterator<TypeConstraint> iter = constraints.iterator(); iter.hasNext(); ) {
      TypeConstraint constraint = iter.next();
      // A class type against anything other than a class or variable cannot hold; equal class
      // types must share a raw class.
      if (constraint.lhs instanceof ClassTypeTerm
          && !(constraint.rhs instanceof TypeVariableTerm)) {
        if (!(constraint.rhs instanceof ClassTypeTerm)) {
          throw new Unifier.UnificationException(constraint.lhs, constraint.rhs);
        } else {
          ClassTypeTerm lhsClass = (ClassTypeTerm) constraint.lhs;
          ClassTypeTerm rhsClass = (ClassTypeTerm) constraint.rhs;
          if (constraint.isEquality && !lhsClass.getRawClass().equals(rhsClass.getRawClass())) {
            throw new Unifier.UnificationException(constraint.lhs, constraint.rhs);
          }
        }
      }
      // Constraints still holding variables or raw types are kept for later solving.
      if (TypeUtils2.containsVariable(constraint.lhs)
          || TypeUtils2.containsVariable(constraint.rhs)
          || constraint.lhs instanceof RawTypeTerm
          || constraint.rhs instanceof RawTypeTerm) {
        continue;
      }
      JavaType rhs = constraint.rhs.toSpec();
      // Every type is a subtype of Object, so such constraints are dropped without computing the
      // left side.
      if (!constraint.isEquality && rhs.isObject()) {
        iter.remove();
        continue;
      }
      JavaType lhs = constraint.lhs.toSpec();

      final boolean satisfied;
      if (constraint.isEquality) {
        satisfied = rhs.equals(lhs);
      } else {
        // Both sides are boxed so a primitive such as int satisfies a bound like Number through
        // Integer.
        satisfied =
            ReflectionHelpers.toBoxedType(rhs).isAssignableFrom(ReflectionHelpers.toBoxedType(lhs));
      }
      if (!satisfied) {
        throw new Unifier.UnificationException(constraint.lhs, constraint.rhs);
      }
      iter.remove();
    }
  }

  public final void solveEquations() {
    Set<TypeVariable<?>> solvedVariables = new LinkedHashSet<>();
    // Only the first equation per variable in this pass becomes a solution; later ones remain, and
    // addSolution throws if the variable was already solved earlier.
    for (ListIterator<TypeConstraint> iter = constraints.listIterator(); iter.hasNext(); ) {
      TypeConstraint constraint = iter.next();
      Optional<TypeVariable<?>> maybeLhsVar = constraint.lhs.asVariable();
      if (isTrivial(constraint)) {
        iter.remove();
      } else if (maybeLhsVar.isPresent() && constraint.isEquality && solvedVariables.add(maybeLhsVar.get())) {
        // if the left hand side is a variable not solved here yet, add this solution to the map
        addSolution(maybeLhsVar.get(), constraint.rhs);
        iter.remove();
      }
    }
  }

}
