/*
 * Solves subtype constraints between type terms in three ways. solveLocal binds variables directly
 * when the right class term has raw arguments. expand rewrites the constraint into smaller ones,
 * using wildcard bounds, array components, matching type arguments, or a supertype chain found by
 * findSupertypeArgs. decompose proposes instantiations when one side is a variable: either each
 * subclass of the right side's class through reduceAgainstClass and its own unify, or each
 * reachable type of the left side through splitClassType. Every step builds new constraint
 * objects, and substitute returns a fresh instance.
 */
package com.zalviren.tir.constraint;

import static com.zalviren.tir.types.TypeUtils2.getSupertype;
import static com.zalviren.tir.types.TypeUtils2.objectType;
import static com.zalviren.tir.constraint.TypeUtils2.allCovered;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.adt.ImmutableList;
import com.zalviren.cover.commons.adt.Lists;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Constraint stating that the left type term is a subtype of the right one.
 */
public class SubtypeConstraint2 extends Constraint {
  public SubtypeConstraint2(TypeTerm lhs, TypeTerm rhs) {
    super(lhs, rhs, 1);
  }

  @Override
  final Optional<TypeSubstitution> solveLocal() {
    // Only a right-hand class term carrying the raw marker among its arguments is solved here;
    // every other shape yields an empty Optional so the other steps handle it.
    if (this.right instanceof ClassTypeTerm
        && Arrays.asList(right.arguments()).contains(RawTypeTerm.INSTANCE)) {
      ClassBackedTypeTerm rhs = (ClassTypeTerm) this.right;
      // A bare variable on the left takes the whole raw right-hand term as its binding.
      if (left.asVariable().isPresent()) {
        return Optional.of(TypeSubstitution.singleton(left.asVariable().get(), right));
      }
      if (left instanceof ClassTypeTerm) {
        ClassTypeTerm lhs = (ClassTypeTerm) left;
        // When the left class is a subclass of the right raw class, the left's argument variables
        // are gathered through Optionals.toOptionalList, and the resulting substitution maps each
        // of them to the raw marker.
        if (rhs.getRawClass().isAssignableFrom(lhs.getRawClass())) {
          return Arrays.stream(lhs.arguments())
              .map(TypeTerm::asVariable)
              .collect(Optionals.toOptionalList())
              .map(
                  vars -> {
                    try {
                      return TypeSubstitution.fromArrays(
                          vars.toArray(new TypeVariable<?>[0]),
                          vars.stream().map(it -> RawTypeTerm.INSTANCE).toArray(TypeTerm[]::new));
                    } catch (SubstitutionCycleException e) {
                      // Binding variables to the raw marker is treated as unable to form a cycle,
                      // so the checked exception becomes an AssertionError.
                      throw new AssertionError("Cyclicity in raw types?", e);
                    }
                  });
        }
      }
    }
    return Optional.empty();
  }

  @Override
  final Optional<List<Constraint>> expand(Budget context) {
    boolean containsRightLowerBound = false;
    // A left term with no free variables below Object needs nothing further, so an empty list is
    // returned. An empty Optional, by contrast, means this method found no reduction.
    if (left.freeVariables().isEmpty() && right.equals(objectType)) {
      return Optional.of(emptyList());
    }

    final TypeTerm leftTerm;
    // For `? super L` on the left, the lower bound L stands in for the left side. The flag records
    // this so the fallback at the end can still emit `L ≤ right`.
    if (left instanceof WildcardTypeTerm && ((WildcardTypeTerm) left).getLowerBound().isPresent()) {
      containsRightLowerBound = true;
      leftTerm = ((WildcardTypeTerm) left).getLowerBound().get();
    } else {
      leftTerm = left;
    }
    if (right instanceof WildcardTypeTerm) {
      WildcardTypeTerm rightWildcard = (WildcardTypeTerm) this.right;
      // A right wildcard with upper bounds is met only if the left is below every bound. A
      // wildcard with no upper bounds falls through to the general checks.
      if (!rightWildcard.getUpperBounds().isEmpty()) {
        // If allCovered already proves the bounds, nothing remains. Otherwise one constraint
        // `leftTerm ≤ bound` is produced per upper bound.
        if (allCovered(leftTerm, rightWildcard.getUpperBounds(), context)) {
          return Optional.of(Collections.emptyList());
        } else {
          return Optional.of(
              rightWildcard
                  .getUpperBounds()
                  .stream()
                  .map(rhs -> new SubtypeConstraint2(leftTerm, rhs))
                  .collect(Collectors.toList()));
        }
      }
    }
    // Two class terms are first reduced structurally; only an empty result lets the covering and
    // array checks below run.
    if (leftTerm instanceof ClassTypeTerm && right instanceof ClassTypeTerm) {
      Optional<List<Constraint>> subclassResult =
          reduceClassTypes((ClassTypeTerm) leftTerm, (ClassTypeTerm) right);
      if (subclassResult.isPresent()) {
        return subclassResult;
      }
    }

    // allCovered against the single right term ends the constraint with no further obligations.
    if (allCovered(leftTerm, Collections.singletonList(right), context)) {
      return Optional.of(Collections.emptyList());
    }

    // Any array type is a subtype of Object.
    if (leftTerm instanceof ArrayTypeTerm && right.equals(objectType)) {
      return Optional.of(Collections.emptyList());
    }

    // Array subtyping reduces to the component types, taken as argument 0 of each array term.
    if (leftTerm instanceof ArrayTypeTerm && right instanceof ArrayTypeTerm) {
      return Optional.of(
          singletonList(
              new SubtypeConstraint2(leftTerm.arguments()[0], right.arguments()[0])));
    }

    if (leftTerm instanceof ClassTypeTerm && right instanceof ClassTypeTerm) {
      Optional<List<Constraint>> subclassResult =
          reduceClassTypes((ClassTypeTerm) leftTerm, (ClassTypeTerm) right);
      if (subclassResult.isPresent()) {
        return subclassResult;
      }

      // With no class reduction, only a left side that came from a lower-bound wildcard is
      // re-emitted, as `lowerBound ≤ right`; otherwise there is no reduction.
      return containsRightLowerBound
          ? Optional.of(singletonList(new SubtypeConstraint2(leftTerm, right)))
          : Optional.empty();
    }
    return Optional.empty();
  }

  @Override
  public final Constraint substitute(TypeSubstitution substitution) {
    return new SubtypeConstraint2(substitution.apply(left), substitution.apply(right));
  }

  @Override
  public final Stream<List<Constraint>> decompose(
      final Function<Class<?>, Stream<? extends Class<?>>> subClasses, Budget context) {

    // With a variable on the left, each subclass of the right side's class, as given by
    // subClasses, is a candidate instantiation. A right side with no class gives an empty stream.
    if (left.asVariable().isPresent()) {
      return StreamUtils.stream(right.asClass())
          .flatMap(subClasses)
          .flatMap(this::reduceAgainstClass);
    } else {
      // Otherwise the right side must be the variable. Each type reachable from the left side
      // becomes one alternative list of constraints.
      assert right.asVariable().isPresent() : "Neither LHS nor RHS is variable";
      return TypeUtils2.reachableTypes(left, context).stream().map(this::splitClassType);
    }
  }

  private Stream<List<Constraint>> reduceAgainstClass(Class<?> clazz) {
    // One fresh variable per type parameter of the candidate class. For array classes this array
    // is empty, so the domain check below never fails on it.
    TypeTerm[] variables = new TypeTerm[clazz.getTypeParameters().length];
    Arrays.setAll(variables, i -> new TypeVariableTerm(new FreshTypeVariable<>()));

    final ClassBackedTypeTerm rawType;
    if (clazz.isArray()) {
      rawType = new ArrayTypeTerm(TypeTerm.fromType(clazz.getComponentType()));
    } else {
      rawType = new ClassTypeTerm(clazz, variables);
    }
    // Views the candidate as the right side's class, e.g. ArrayList<E'> viewed as List gives
    // List<E'>. No such view means the candidate is dropped.
    Optional<TypeTerm> supertypeEncoding =
        getSupertype(rawType, right.asClass().get());
    if (!supertypeEncoding.isPresent()) {
      return Stream.empty();
    }
    // Matching that view against the right side fixes the fresh variables, e.g. List<E'> against
    // List<String> binds E' to String.
    Optional<TypeSubstitution> subst = unify(supertypeEncoding.get(), right);
    if (!subst.isPresent()) {
      return Stream.empty();
    }
    // We need all the _first_ inferred type arguments to be in the domain
    // of the substitution.
    boolean substDefinesAllVariables = true;
    for (TypeTerm arg : variables) {
      if (arg.asVariable().isPresent()
          && !subst.get().getMappings().keySet().contains(arg.asVariable().get())) {
        substDefinesAllVariables = false;
        break;
      }
    }
    if (!substDefinesAllVariables) {
      return Stream.empty();
    }

    // Instantiates the candidate with the inferred arguments, e.g. ArrayList<E'> becomes
    // ArrayList<String>.
    TypeTerm newClass = subst.get().apply(rawType);

    // If the inferred type instantiation leads to cyclicity, we fail.
    if (newClass.freeVariables().contains(left.asVariable().get())) {
      return Stream.empty();
    }

    TypeTerm leftTypeTerm = this.left;
    // One alternative results: the left variable stays below each of its declared bounds, equals
    // the instantiated class, and that class must still be below the right side. For T and
    // List<String> this is T ≤ each bound of T, T = ArrayList<String> and ArrayList<String> ≤
    // List<String>.
    return Stream.of(
        Lists.append(
            TypeTerm.fromBounds(Arrays.asList(this.left.asVariable()
                    .orElseThrow(() -> new AssertionError("LHS should be a type variable, got " + this.left)).getBounds()))
                .stream()
                .map(type -> new SubtypeConstraint2(leftTypeTerm, type))
                .collect(Collectors.toList()),
            new Constraint[] {
              new EqualityConstraint2(left, newClass),
              new SubtypeConstraint2(newClass, right)
            }));
  }

  /**
   * Arity mismatch fails at once. Otherwise every position must unify, and the per-position
   * substitutions are merged into one.
   */
  private Optional<TypeSubstitution> unifyArgs(TypeTerm[] lhsArgs, TypeTerm[] rhsArgs) {
    if (lhsArgs.length != rhsArgs.length) {
      return Optional.empty();
    }
    TypeSubstitution result = new TypeSubstitution();
    for (int i = 0; i < lhsArgs.length; i++) {
      Optional<TypeSubstitution> newArgs = unify(lhsArgs[i], rhsArgs[i]);
      if (!newArgs.isPresent()) {
        return Optional.empty();
      }
      result.merge(newArgs.get());
    }
    return Optional.of(result);
  }

  /**
   * First-order unification written as a loop: array components and paired lower bounds replace
   * lhs and rhs and go round again instead of recursing.
   */
  private Optional<TypeSubstitution> unify(TypeTerm lhs, TypeTerm rhs) {
    while (true) {
      // Identical terms unify with an empty substitution.
      if (lhs.equals(rhs)) {
        return Optional.of(new TypeSubstitution());
      }
      // A variable on either side is bound to the other term, left first, provided the occurs
      // check in bindVariable passes.
      Optional<TypeSubstitution> bindLeft = bindVariable(lhs, rhs);
      if (bindLeft.isPresent()) {
        return bindLeft;
      }
      Optional<TypeSubstitution> bindRight = bindVariable(rhs, lhs);
      if (bindRight.isPresent()) {
        return bindRight;
      }
      // Different term kinds never unify. This also ensures the casts below match the rhs type.
      if (lhs.getClass() != rhs.getClass()) {
        return Optional.empty();
      }
      if (lhs instanceof ClassTypeTerm) {
        ClassBackedTypeTerm lhsCasted = (ClassTypeTerm) lhs;
        ClassBackedTypeTerm rhsCasted = (ClassTypeTerm) rhs;
        if (!lhsCasted.getRawClass().equals(rhsCasted.getRawClass())) {
          return Optional.empty();
        }
        // Class terms need the same raw class, then pairwise argument unification.
        return unifyArgs(lhs.arguments(), rhs.arguments());
      } else if (lhs instanceof ArrayTypeTerm) {
        lhs = lhs.arguments()[0];
        rhs = rhs.arguments()[0];
      } else if (lhs instanceof WildcardTypeTerm && rhs instanceof WildcardTypeTerm) {
        WildcardTypeTerm lhsWildcard = (WildcardTypeTerm) lhs;
        WildcardTypeTerm rhsWildcard = (WildcardTypeTerm) rhs;
        // Two `? super` wildcards unify through their lower bounds. Otherwise their upper-bound
        // lists are unified position by position, so lists of different lengths fail.
        if (lhsWildcard.getLowerBound().isPresent() && rhsWildcard.getLowerBound().isPresent()) {
          lhs = lhsWildcard.getLowerBound().get();
          rhs = rhsWildcard.getLowerBound().get();
        } else {
          return unifyArgs(
              lhsWildcard.getUpperBounds().toArray(new TypeTerm[0]),
              rhsWildcard.getUpperBounds().toArray(new TypeTerm[0]));
        }
      } else {
        // Two raw markers unify trivially; any other remaining kind fails.
        if (lhs instanceof RawTypeTerm) {
          return Optional.of(new TypeSubstitution());
        }
        return Optional.empty();
      }
    }
  }

  private static Optional<TypeSubstitution> bindVariable(TypeTerm lhs, TypeTerm rhs) {
    // Occurs check: a variable is not bound to a term containing itself, e.g. T against List<T>
    // fails here rather than looping.
    if (lhs.asVariable().isPresent() && !rhs.freeVariables().contains(lhs.asVariable().get())) {
      TypeSubstitution subst = new TypeSubstitution();
      try {
        subst.bind(lhs.asVariable().get(), rhs);
      } catch (SubstitutionCycleException e) {
        // The occurs check above rules out cycles, so a cycle exception here is treated as an
        // internal error.
        throw new AssertionError("Failed to construct substitution", e);
      }
      return Optional.of(subst);
    } else {
      return Optional.empty();
    }
  }

  private static Optional<List<Constraint>> reduceClassTypes(
      ClassTypeTerm lhs, ClassTypeTerm rhs) {
    // A right side with raw arguments that the left class can be assigned to is left unreduced;
    // solveLocal handles that shape.
    if (Arrays.asList(rhs.arguments()).contains(RawTypeTerm.INSTANCE)) {
      if (rhs.getRawClass().isAssignableFrom(lhs.getRawClass())) {
        return Optional.empty();
      }
    }

    // A left side with raw arguments is not reduced structurally.
    if (Arrays.asList(lhs.arguments()).contains(RawTypeTerm.INSTANCE)) {
      return Optional.empty();
    }

    if (lhs.getRawClass().equals(rhs.getRawClass())) {
      if (!Arrays.asList(lhs.arguments()).contains(RawTypeTerm.INSTANCE)
          && !Arrays.asList(rhs.arguments()).contains(RawTypeTerm.INSTANCE)) {
        // Same raw class: the arguments are paired by position and each pair becomes a
        // SubtypeConstraint from the left argument to the right one.
        return Optional.of(
            StreamUtils.zip(lhs.arguments(), rhs.arguments())
                .map(pair -> new SubtypeConstraint(pair.first, pair.second))
                .collect(Collectors.toList()));
      }
      return Optional.of(singletonList(new EqualityConstraint2(lhs, rhs)));
    }

    if (Arrays.asList(lhs.arguments()).contains(RawTypeTerm.INSTANCE)) {
      return Optional.empty();
    }

    // Different classes: the right class's arguments are expressed in terms of the left class's
    // type parameters. This is empty when the left class is not a subclass.
    Optional<List<TypeTerm>> superTypeParams =
        findSupertypeArgs(lhs.getRawClass(), rhs.getRawClass());
    if (!superTypeParams.isPresent()) {
      return Optional.empty();
    }
    // resolveArgs(lhs, ...) builds the arguments of the new right-class term from the left term,
    // which is then compared against rhs again.
    ClassTypeTerm adjustedSupertypeLhs =
        new ClassTypeTerm(rhs.getRawClass(), resolveArgs(lhs, superTypeParams.get()));
    return Optional.of(
        Collections.singletonList(new SubtypeConstraint2(adjustedSupertypeLhs, rhs)));
  }

  private static Optional<List<TypeTerm>> findSupertypeArgs(Class<?> lhs, Class<?> rhs) {
    // An unrelated class has no supertype path.
    if (!rhs.isAssignableFrom(lhs)) {
      return Optional.empty();
    }
    // The class itself: its own parameters are its arguments.
    if (rhs.equals(lhs)) {
      return Optional.of(
          Arrays.stream(lhs.getTypeParameters())
              .map(TypeVariableTerm::new)
              .collect(Collectors.toList()));
    }
    // Object takes no type arguments.
    if (rhs.equals(Object.class)) {
      return Optional.of(Collections.emptyList());
    }
    // Breadth-first search over direct supertypes, starting from the left class with its own
    // parameters as arguments. Each queue entry pairs a class with its arguments expressed in
    // those parameters.
    final Queue<Pair<Class<?>, List<TypeTerm>>> queue = new ArrayDeque<>();
    queue.add(
        Pair.of(
            lhs,
            Arrays.stream(lhs.getTypeParameters())
                .map(TypeVariableTerm::new)
                .collect(Collectors.toList())));

    while (!queue.isEmpty()) {
      Pair<Class<?>, List<TypeTerm>> currentMapping = queue.poll();
      // Maps the current class's declared parameters to the arguments carried so far, so a
      // supertype's arguments can be rewritten through them.
      TypeSubstitution bindings =
          TypeUtils2.bindParameters(
              currentMapping.first, currentMapping.second.toArray(new TypeTerm[0]));
      // Walk the direct supertypes, carrying the current type arguments over to each
      // supertype's arguments through the bindings.
      Iterable<Type> ancillaryTypeTermStream =
          StreamUtils.iterable(
              Stream.concat(
                      currentMapping.first.getSuperclass() != null
                          ? Stream.of(currentMapping.first.getAnnotatedSuperclass())
                          : Stream.empty(),
                      Arrays.stream(currentMapping.first.getAnnotatedInterfaces()))
                  .map(AnnotatedType::getType));
      for (Type type : ancillaryTypeTermStream) {
        final TypeTerm superTypeTerm = TypeTerm.fromTypeUnchecked(type);
        // Each direct supertype is expected to convert to a class term, whether generic or plain.
        assert superTypeTerm instanceof ClassTypeTerm
            : "Expecting superTypeTerm to be a ClassTypeTerm, got " + superTypeTerm;
        Class<?> superClass = ((ClassTypeTerm) superTypeTerm).getRawClass();
        // Only supertypes still below the target class are followed; others cannot lead to it.
        if (rhs.isAssignableFrom(superClass)) {
          List<TypeTerm> args =
              Arrays.stream(superTypeTerm.arguments()).map(bindings::apply).collect(Collectors.toList());
          // E.g. for ArrayList against List, the direct interface List<E> matches and returns [E
          // of ArrayList] as the argument list.
          if (rhs.equals(superClass)) {
            return Optional.of(args);
          }
          // Not the target yet: the supertype is queued with its rewritten arguments to continue
          // the walk.
          queue.add(Pair.of(superClass, args));
        }
      }
    }
    // Reached only if the queue runs out without meeting the target class.
    return Optional.empty();
  }

  @Override
  public String toString() {
    return left + " ≤ " + right;
  }

  /**
   * Builds the right-side variable as base's raw class with fresh arguments, each containing
   * base's matching argument. Raw arguments get no containment constraint.
   */
  private List<Constraint> splitClassType(TypeTerm base) {
    assert base instanceof ClassTypeTerm
        : "Trying to split " + base + " which is not a class type term";
    ClassTypeTerm classTypeTerm = (ClassTypeTerm) base;
    // One fresh variable per argument of the base term.
    TypeTerm[] freshVariables = new TypeTerm[classTypeTerm.arguments().length];
    Arrays.setAll(freshVariables, i -> new TypeVariableTerm(new FreshTypeVariable<>()));
    // E.g. for base List<String> with fresh X: the right side equals List<X>, and String ≤ X is
    // added through a SubtypeConstraint.
    return ImmutableList.concat(
        new EqualityConstraint2(
            right, new ClassTypeTerm(classTypeTerm.getRawClass(), freshVariables)),
        StreamUtils.zip(freshVariables, classTypeTerm.arguments())
            .filter(var -> var.second != RawTypeTerm.INSTANCE)
            .map(arg -> new SubtypeConstraint(arg.second, arg.first))
            .collect(Collectors.toList()));
  }
}
