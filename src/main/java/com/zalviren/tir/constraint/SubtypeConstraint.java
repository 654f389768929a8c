/*
 * Represents and reduces a subtyping constraint left ⊑ right between type terms. expand rewrites
 * it, case by case on the kinds of the two sides, into lists of EqualityConstraint2,
 * SubtypeConstraint2 or SubtypeConstraint constraints. It returns an empty list when the
 * constraint already holds and Optional.empty when no rule applies. decompose instead returns
 * alternative constraint lists, built around a fresh type variable, for a variable against a
 * wildcard and for a non-wildcard left side. The private FreshVariableVisitor, reached through
 * freshen, rebuilds a class term over its class's declared type parameters so its raw class can be
 * compared with a wildcard bound.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.adt.ImmutableList;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Constraint that the left type term is contained in the right one, written left ⊑ right.
 */
public class SubtypeConstraint extends Constraint {

  public SubtypeConstraint(TypeTerm left, TypeTerm right) {
    super(left, right, 1);
  }

  /** A subtype constraint never yields a substitution on its own. */
  @Override
  final Optional<TypeSubstitution> solveLocal() {
    return Optional.empty();
  }

  @Override
  final Optional<List<Constraint>> expand(Budget relation) {
    // Two unequal classes without arguments, such as String ⊑ Object, get no reduction here.
    if (left.equals(right)) {
      return Optional.of(Collections.emptyList());
    } else if (left instanceof ClassTypeTerm
        && right instanceof ClassTypeTerm
        && left.arguments().length == 0
        && right.arguments().length == 0) {
      return Optional.empty();
    }
    // This branch returns in both cases, so every later branch sees a left side that is not a
    // TypeVariableTerm; T ⊑ ? extends Number becomes T = ? extends Number, while T ⊑ List<T> gives
    // Optional.empty.
    if (left instanceof TypeVariableTerm) {
      // Occur check: the variable must not appear on the right side.
      if (right.freeVariables()
          .contains(left.asVariable().get())) {
        return Optional.empty();
      } else {
        return Optional.of(Collections.singletonList(new EqualityConstraint2(left, right)));
      }
    } else if ((right instanceof WildcardTypeTerm || left instanceof WildcardTypeTerm)
        && TypeUtils2.transitiveClosure(left, relation).contains(right)) {
      // Already satisfied through the transitive closure.
      return Optional.of(Collections.emptyList());
    } else if (right instanceof WildcardTypeTerm) {
      final WildcardTypeTerm rhs = (WildcardTypeTerm) right;
      // For right = ? super L: when left has L's raw class, L's arguments are paired with those of
      // left's class bound as SubtypeConstraint2(lowerArg, leftArg); otherwise L is related to
      // left, or to left's own lower bound when left is a lower-bounded wildcard.
      if (rhs.getLowerBound().isPresent()) {
        final TypeTerm lower = rhs.getLowerBound().get();
        final Optional<TypeTerm> freshened = freshen(left);
        final Optional<Class<?>> actualBound = TypeTerm.rawClassOf(lower);
        if (freshened.isPresent() && actualBound.isPresent()) {
          if (TypeTerm.rawClassOf(left).equals(actualBound)) {
            return Optional.of(
                StreamUtils.zip(lower.arguments(), left.accept(new ClassBoundVisitor()).get().arguments())
                    .map(pair -> new SubtypeConstraint2(pair.first, pair.second))
                    .collect(Collectors.toList()));
          } else {
            Loggers.getLogger(SubtypeConstraint.class);
          }
        }
        // A wildcard on the left is only related when it has a lower bound; an upper-bounded one
        // falls through to Optional.empty.
        if (left instanceof WildcardTypeTerm) {
          if (((WildcardTypeTerm) left).getLowerBound().isPresent()) {
            return Optional.of(Collections.singletonList(new SubtypeConstraint2(lower,
                ((WildcardTypeTerm) left).getLowerBound().get())));
          }
        } else if (!(left instanceof TypeVariableTerm)) {
          return Optional.of(Collections.singletonList(new SubtypeConstraint2(lower, left)));
        }
        return Optional.empty();
      } else {
        List<TypeTerm> upperBounds = rhs.getUpperBounds();
        if (upperBounds.size() == 1 && upperBounds.get(0) instanceof ClassTypeTerm) {
          // A single class upper bound: match the left side's class against it.
          ClassTypeTerm actualBound = (ClassTypeTerm) upperBounds.get(0);
          Optional<TypeTerm> freshened = freshen(left);
          Optional<Class<?>> actualBoundRaw = TypeTerm.rawClassOf(actualBound);
          if (freshened.isPresent() && actualBoundRaw.isPresent()) {
            // On the same raw class, arguments of left's class bound and of the upper bound are
            // paired by position into SubtypeConstraint of this class, so each pair is reduced
            // again by this expand.
            if (TypeTerm.rawClassOf(left).equals(actualBoundRaw)) {
              return Optional.of(StreamUtils.zip(left.accept(new ClassBoundVisitor()).get().arguments(),
                  actualBound.arguments())
                  .map(pair -> new SubtypeConstraint(pair.first, pair.second))
                  .collect(Collectors.toList()));
            } else {
              // On different raw classes, the terms from the transitive closure of freshened left
              // are searched for an upper-bounded wildcard whose class bound has the upper bound's
              // raw class, and that class bound's arguments are taken.
              Optional<TypeTerm[]> subArgs = TypeUtils2.transitiveClosure(freshened.get(), relation).stream()
                  .filter(t -> t instanceof WildcardTypeTerm)
                  .map(WildcardTypeTerm.class::cast)
                  .filter(t -> !t.getLowerBound().isPresent())
                  .map(t -> new ClassBoundVisitor().visitWildcardTypeTerm(t))
                  .filter(Optional::isPresent)
                  .map(Optional::get)
                  .filter(t -> t.getRawClass().equals(actualBoundRaw.get()))
                  .map(ClassTypeTerm::arguments)
                  .findAny();
              if (subArgs.isPresent()) {
                // Those arguments are combined with left's class bound through
                // Constraint.resolveArgs into a term of the upper bound's raw class, and the
                // constraint is retried as newBound ⊑ right.
                ClassTypeTerm newBound =
                    new ClassTypeTerm(
                        actualBoundRaw.get(),
                        Constraint.resolveArgs(
                            left.accept(new ClassBoundVisitor()).get(), Arrays.asList(subArgs.get())));
                return Optional.of(Collections.singletonList(new SubtypeConstraint(newBound, right)));
              }
            }
          }
        }
        if (left instanceof WildcardTypeTerm) {
          final WildcardTypeTerm lhs = (WildcardTypeTerm) left;
          if (!lhs.getLowerBound().isPresent()) {
            // Pairs the upper bounds by position; with lists of different length, the extra bounds
            // of the longer one are dropped.
            return Optional.of(StreamUtils.zip(lhs.getUpperBounds(), upperBounds)
                .map(pair -> new SubtypeConstraint2(pair.first, pair.second))
                .collect(Collectors.toList()));
          }
        } else if (!(left instanceof TypeVariableTerm)) {
          // A non-wildcard left must lie under each upper bound, one SubtypeConstraint2 per bound;
          // an empty bound list gives an empty list, so the constraint counts as holding.
          return Optional.of(upperBounds.stream()
              .map(bound -> new SubtypeConstraint2(left, bound))
              .collect(Collectors.toList()));
        }
        // Reached for a lower-bounded wildcard on the left, which has no rule against an
        // upper-bounded right.
        return Optional.empty();
      }
    } else if ((left instanceof ClassTypeTerm)
        && (right instanceof ClassTypeTerm)
        && ((ClassTypeTerm) left)
            .getRawClass()
            .equals(((ClassTypeTerm) right).getRawClass())) {
      // A raw argument on the right, as in List<T> ⊑ List<raw>, sets every free variable of left
      // equal to the raw term.
      if (Arrays.asList(right.arguments()).contains(RawTypeTerm.INSTANCE)) {
        return Optional.of(
            left.freeVariables()
                .stream()
                .map(
                    variable ->
                        (Constraint) new EqualityConstraint2(new TypeVariableTerm(variable), RawTypeTerm.INSTANCE))
                .collect(Collectors.toList()));
      } else if (Arrays.asList(left.arguments()).contains(RawTypeTerm.INSTANCE)
          || Arrays.asList(right.arguments()).contains(RawTypeTerm.INSTANCE)) {
        // Right has no raw argument at this point, so only a raw argument on the left leads here.
        return Optional.empty();
      }
      // Arguments of the same class are matched by equality, not subtyping: List<T> ⊑ List<String>
      // yields T = String.
      return Optional.of(StreamUtils.zip(left.arguments(), right.arguments())
          .map(pair -> new EqualityConstraint2(pair.first, pair.second))
          .collect(Collectors.toList()));
    } else if (left instanceof WildcardTypeTerm && right instanceof TypeVariableTerm) {
      final WildcardTypeTerm wildcard = (WildcardTypeTerm) left;
      // A fresh variable F sits between the sides: for ? super L the right variable becomes a
      // wildcard lower-bounded by F with L related to F, and for upper bounds it becomes a
      // wildcard upper-bounded by F with F related to each bound.
      final TypeTerm fresh = new TypeVariableTerm(new FreshTypeVariable<>());
      if (wildcard.getLowerBound().isPresent()) {
        return Optional.of(Arrays.<Constraint>asList(
            new EqualityConstraint2(right, WildcardTypeTerm.withLowerBound(fresh)),
            new SubtypeConstraint2(wildcard.getLowerBound().get(), fresh)
        ));
      } else {
        return Optional.of(
            ImmutableList.concat(
                new EqualityConstraint2(right, WildcardTypeTerm.withUpperBound(fresh)),
                wildcard.getUpperBounds().stream()
                    .map(t -> (Constraint) new SubtypeConstraint2(fresh, t))
                    .collect(Collectors.toList())));
      }
    } else if (left instanceof ArrayTypeTerm && right instanceof ArrayTypeTerm) {
      // Arrays are reduced by equating their arguments() position by position.
      return Optional.of(
          StreamUtils.zip(left.arguments(), right.arguments())
              .map(pair -> new EqualityConstraint2(pair.first, pair.second))
              .collect(Collectors.toList()));
    } else {
      return Optional.empty();
    }
  }

  @Override
  public final Constraint substitute(TypeSubstitution substitution) {
    return new SubtypeConstraint(substitution.apply(left), substitution.apply(right));
  }

  @Override
  public final Stream<List<Constraint>> decompose(
      Function<Class<?>, Stream<? extends Class<?>>> bounds, Budget relation) {
    // One fresh variable is shared by all alternatives built in a call.
    TypeTerm fresh = new TypeVariableTerm(new FreshTypeVariable<>());
    // Two alternatives for a variable against a wildcard: relate the variable to the bounds
    // directly, or make it a wildcard over F and relate F to the bounds; for ? super L these are
    // [L with left] and [left = wildcard lower-bounded by F, L with F].
    if (left.asVariable().isPresent()) {
      assert right instanceof WildcardTypeTerm : "Can only split Var <:? Wildcard";
      final WildcardTypeTerm rightWildcard = (WildcardTypeTerm) right;
      if (rightWildcard.getLowerBound().isPresent()) {
        return Stream.of(
            Collections.singletonList(new SubtypeConstraint2(rightWildcard.getLowerBound().get(), left)),
            Arrays.<Constraint>asList(
                new EqualityConstraint2(left, WildcardTypeTerm.withLowerBound(fresh)),
                new SubtypeConstraint2(rightWildcard.getLowerBound().get(), fresh)
            )
        );
      } else {
        return Stream.of(
            rightWildcard.getUpperBounds().stream().map(
                bound -> new SubtypeConstraint2(left, bound)).collect(Collectors.toList()),
            ImmutableList.concat(
                new EqualityConstraint2(left, WildcardTypeTerm.withUpperBound(fresh)),
                rightWildcard.getUpperBounds().stream()
                    .map(bound -> (Constraint) new SubtypeConstraint2(fresh, bound))
                    .collect(Collectors.toList())));
      }
    } else {
      assert !(left instanceof WildcardTypeTerm) : "Can only split Non-Wildcard <:? Var";
      // Three alternatives: right equals left; left is a wildcard lower-bounded by F with right
      // related to F; or left is a wildcard upper-bounded by F with F equal to right.
      return Stream.of(
          Collections.singletonList(new EqualityConstraint2(right, left)),
          Arrays.<Constraint>asList(
              new EqualityConstraint2(left, WildcardTypeTerm.withLowerBound(fresh)),
              new SubtypeConstraint2(right, fresh)
          ),
          Arrays.<Constraint>asList(
              new EqualityConstraint2(left, WildcardTypeTerm.withUpperBound(fresh)),
              new EqualityConstraint2(fresh, right)
          )
      );
    }
  }

  /**
   * Returns the type term with the arguments of its class replaced by the class's own type parameters,
   * if that is possible.
   */
  private static Optional<TypeTerm> freshen(TypeTerm type) {
    return type.accept(FreshVariableVisitor.INSTANCE);
  }

  @Override
  public String toString() {
    return left + " ⊑ " + right;
  }

  /**
   * Replaces the arguments of a class type term, also inside wildcard and array terms, with the type
   * parameters declared by the class. Type variables, raw types and wildcards with several upper
   * bounds give no result.
   */
  private static final class FreshVariableVisitor
      implements TypeTerm.TypeTermVisitor<Optional<TypeTerm>> {

    /**
     * The visitor has no fields, so one shared instance serves every call of freshen.
     */
    static final FreshVariableVisitor INSTANCE = new FreshVariableVisitor();

    @Override
    public final Optional<TypeTerm> visitWildcardTypeTerm(WildcardTypeTerm rhs) {
      // A lower-bounded wildcard keeps its shape around the freshened bound, and an empty result
      // from the bound carries through.
      if (rhs.getLowerBound().isPresent()) {
        return rhs.getLowerBound().get()
                  .accept(this).map(WildcardTypeTerm::withLowerBound);
      } else {
        switch (rhs.getUpperBounds().size()) {
          case 0:
            // No upper bounds means an unbounded wildcard, which has no class to freshen.
            return Optional.of(WildcardTypeTerm.withUpperBounds(Collections.emptyList()));
          case 1:
            return rhs.getUpperBounds().get(0).accept(this).map(WildcardTypeTerm::withUpperBound);
          default:
            return Optional.empty();
        }
      }
    }

    @Override
    public final Optional<TypeTerm> visitVariableTypeTerm(TypeVariableTerm type) {
      // A variable has no class whose parameters could replace it.
      return Optional.empty();
    }

    @Override public final Optional<TypeTerm> visitRawTypeTerm(RawTypeTerm rawTerm) {
      return Optional.empty();
    }

    @Override
    public final Optional<TypeTerm> visitClassTypeTerm(ClassTypeTerm classTerm) {
      // A term for Map<String, Integer> becomes Map<K, V>, using the parameters Map declares, so
      // only the raw class of the input survives.
      ClassBackedTypeTerm backed = classTerm;
      return Optional.of(
          new ClassTypeTerm(
              backed.getRawClass(),
              Arrays.stream(backed.getRawClass().getTypeParameters())
                  .map(TypeVariableTerm::new)
                  .toArray(TypeTerm[]::new)));
    }

    @Override public final Optional<TypeTerm> visitArrayTypeTerm(ArrayTypeTerm arrayTerm) {
      // The component is freshened and rewrapped; if it yields nothing, the array yields nothing.
      return arrayTerm.getComponent().accept(this).map(ArrayTypeTerm::new);
    }
  }
}
