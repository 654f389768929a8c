/*
 * Solves type constraints into bindings from type variables to Java types. `unify` splits the
 * constraints into groups that share no free variable and hands each group to `ConstraintSolver`
 * and then `unifyRecursive`. The bindings and leftover constraints from each group are merged into
 * one `Unifier`, and `getSubstitution` wraps those bindings for type resolution. `unifyRecursive`
 * reduces constraints by matching type arguments, normalizes raw types and re-solves until every
 * constraint is reduced. It then either binds the best-scored variable and recurses, backtracking
 * on failure, or solves the remaining equations and emits the mappings. Its checked exceptions
 * leave through `@SneakyThrows`, so callers of `unify` get them undeclared.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.collect.SetCollectors;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeTermException;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.eclipse.collections.impl.factory.Sets;
import org.slf4j.Logger;

/**
 * Solves a list of type constraints into mappings from type variables to types.
 */
public class Unifier {
    /**
     * Raised by `unifyRecursive` once its depth counter passes 50. That counter rises both on
     * outer loop passes and on each recursive binding.
     */
    public static final class DepthExceededException extends Exception {
        public DepthExceededException() {
            super("Unification failed because the reduction tree was too deep");
        }
    }

    /**
     * Raised when one independent group of constraints ends up referring to more than 40 free
     * variables. The count is kept only for the message.
     */
    public static final class IntractableException extends Exception {
        private final int size;

        public IntractableException(int size) {
            this.size = size;
        }

        @Override
        public final String getMessage() {
            return "Intractable unification problem: " + size + " interdependent constraints";
        }
    }

    /**
     * Carries the two terms that could not be unified. The form with a cause is used when trial
     * unifications inside `concretize` failed.
     */
    public static final class UnificationException extends Exception {
        private final com.zalviren.cover.commons.adt.Pair<TypeTerm, TypeTerm> terms;

        public UnificationException(TypeTerm lhs, TypeTerm rhs) {
            this.terms = com.zalviren.cover.commons.adt.Pair.of(lhs, rhs);
        }

        public UnificationException(TypeTerm lhs, TypeTerm rhs, Exception e) {
            super(e);
            this.terms = com.zalviren.cover.commons.adt.Pair.of(lhs, rhs);
        }

        @Override
        public final String getMessage() {
            return "Cannot unify terms '" + terms.first + "' and '" + terms.second + "'";
        }
    }

    private static final Logger LOG = Loggers.getLogger(Unifier.class);

    /**
     * Leftover constraints gathered from every component result. `toString` lists them as
     * unhandled.
     */
    public final List<TypeConstraint> constraints = new ArrayList<>();

    /**
     * Variable-to-type pairs appended component by component, in component order.
     * `getSubstitution` builds its table from this list.
     */
    private List<com.zalviren.cover.commons.adt.Pair<TypeVariable<?>, JavaType>> mappings = new ArrayList<>();

    @SneakyThrows
    public static Unifier unify(List<TypeConstraint> typeConstraints) {
        // The resolver passed down through the recursion to `concretize`. For any type name it
        // returns an empty stream of classes.
        Function<String, Stream<Class<?>>> resolve = typeName -> Stream.empty();
        List<List<TypeConstraint>> components = partitionDependentConstraints(typeConstraints);
        Unifier result = new Unifier();
        for (List<TypeConstraint> component: components) {
            // Each component starts from a solver with no solved variables and depth 0. Any
            // exception from one component ends the whole call, and bindings already merged are
            // discarded with `result`.
            Unifier componentResult = unifyRecursive(ConstraintSolver.solve(Collections.emptyList(), component), resolve, 0);
            result.mappings.addAll(componentResult.mappings);
            result.constraints.addAll(componentResult.constraints);
        }
        return result;
    }

    /**
     * It is possible to partition the overall set of constraints into separate components.
     * Each component is a set of constraints that have no dependency on any of other
     * components, ie. no common free variable.
     *
     * The purpose of this method is to partition a list of constraints into independent
     * components.
     *
     * The worst case complexity of partitioning is O(N**2).
     *
     * @param typeConstraints the constraints to partition
     * @return a list of list of constraints, where each component of the list is independent
     *          from the other
     * @throws IntractableException if a component refers to more than 40 free variables
     */
    private static List<List<TypeConstraint>> partitionDependentConstraints(List<TypeConstraint> typeConstraints)
            throws IntractableException {
        // First create a map from constraint to the free variables the latter is referencing
        Map<TypeConstraint, Set<TypeVariable<?>>> referencedVars = new LinkedHashMap<>();
        // Each constraint's variable set is computed once here and reused in every scan below.
        typeConstraints.forEach(tc -> referencedVars.put(tc, TypeUtils2.typeVariables(tc)));

        List<List<TypeConstraint>> components = new ArrayList<>();
        // An insertion-ordered set keeps components, and the seed of each one, in input order.
        Set<TypeConstraint> targetConstraints = new LinkedHashSet<>();
        typeConstraints.forEach(targetConstraints::add);

        while (!targetConstraints.isEmpty()) {

            // Create a new component out of a brand new set of constraints that refer to the same
            // free variables
            List<TypeConstraint> componentConstraints = new ArrayList<>();
            TypeConstraint firstConstraint = targetConstraints.stream().findFirst().get();
            Set<TypeVariable<?>> associatedVariables = new LinkedHashSet<>();
            associatedVariables.addAll(referencedVars.get(firstConstraint));
            targetConstraints.remove(firstConstraint);
            componentConstraints.add(firstConstraint);

            // A seed with no free variables forms a one-constraint component, and the scan is
            // skipped.
            boolean infiniteLoopPrevention = (associatedVariables.size() > 0);
            // Passes repeat until one adds no new variable, because a constraint passed over early
            // can become linked later. Example: A uses T, B uses U, C uses T and U. Seeding with A
            // gives {T}. The first pass skips B, then adds C, giving {T, U}. The second pass adds
            // B. The third pass adds nothing and stops.
            while (infiniteLoopPrevention) {
                infiniteLoopPrevention = false;
                Iterator<TypeConstraint> iterate = targetConstraints.iterator();
                while (iterate.hasNext()) {
                    TypeConstraint constraintToEvaluate = iterate.next();
                    Set<TypeVariable<?>> intersection = Sets.intersect(referencedVars.get(constraintToEvaluate), associatedVariables);
                    if (!intersection.isEmpty()) {
                        iterate.remove();
                        componentConstraints.add(constraintToEvaluate);
                        // `addAll` returns true only when it added a variable not yet in the set,
                        // so a pass that merely pulls in constraints over known variables ends the
                        // loop.
                        infiniteLoopPrevention |= associatedVariables.addAll(referencedVars.get(constraintToEvaluate));
                    }
                }
            }
            // The limit is checked only after the component is complete, so it applies to the
            // component's whole variable set.
            if (associatedVariables.size() > 40) {
                throw new IntractableException(associatedVariables.size());
            }
            components.add(componentConstraints);
        }
        return components;
    }

    /**
     * A fresh `Substitution` is built from the current mappings on each call.
     */
    public final Substitution getSubstitution() {
        return new Substitution(mappings);

    }

    /**
     * Loops through reduce, normalize and re-solve until all constraints are reduced, then either
     * recurses after binding one variable or produces the final mappings. The recursive caller
     * catches a `UnificationException` from a deeper level to try another variable.
     * `DepthExceededException` is not caught and always propagates.
     */
    @SneakyThrows
    private static Unifier unifyRecursive(ConstraintSolver solver, Function<String, Stream<Class<?>>> resolve, int depth) {
        com.zalviren.cover.commons.adt.Pair<List<TypeConstraint>, List<TypeConstraint>> underResolved;
        ConstraintSolver solved;

        while (true) {
            // keep track of depth, and prevent two types from trying to unify basically infinitely.
            final int maxTreeDepth = 50;
            // Depth is carried into recursive calls as `depth + 1`, so the limit of 50 covers loop
            // passes and binding levels together.
            if (depth > maxTreeDepth)  {
                throw new DepthExceededException();
            }

            List<TypeConstraint> currentConstraints = solver.getConstraints();
            List<TypeConstraint> reduced = currentConstraints.stream()
                    .filter(Unifier::isReduced)
                    .collect(Collectors.toList());

            // split constraints into reduced ones and those that could not be reduced
            List<TypeConstraint> unreduced = currentConstraints.stream()
                    .filter(tc -> !isReduced(tc))
                    .collect(Collectors.toList());
            List<TypeConstraint> unresolved = new ArrayList<>();
            List<TypeConstraint> nextUnreduced;
            // Work-list loop: constraints produced by a reduction are sorted into `reduced` or the
            // next round. Reductions that fail go to `unresolved` as the original constraint, so
            // the loop ends when a round yields nothing unreduced.
            while (!unreduced.isEmpty()) {
                nextUnreduced = new ArrayList<>();
                // try to reduce all constraints, one by one
                for (TypeConstraint tc : unreduced) {
                    TypeConstraint oneToReduce = tc;
                    assert !isReduced(oneToReduce) : "Rule reduce doesn't apply to already reduced constraints "
                            + oneToReduce;
                    List<TypeConstraint> newConstraints;
                    // An equality is reduced by equating the two terms' type arguments pair by
                    // pair.
                    if (oneToReduce.isEquality) {
                        newConstraints = unifyArguments(oneToReduce.lhs, oneToReduce.rhs);
                    } else {
                        TypeTerm supertype = oneToReduce.lhs;
                        TypeTerm subtype = oneToReduce.rhs;
                        // An array rhs needs no supertype walk, so its arguments are matched
                        // directly against the lhs.
                        if (subtype instanceof ArrayTypeTerm) {
                            newConstraints = unifyArguments(supertype, subtype);
                        } else {
                            assert subtype instanceof ClassTypeTerm : String.format("Expected %s instanceof ClassTypeTerm",
                                    subtype);

                            // Walk up the supertypes of the lhs until reaching the raw class of the rhs
                            // and generate new constraints that match their arguments, together with the
                            // bounds collected on the way.
                            TypeUtils2.SupertypeInfo start = new TypeUtils2.SupertypeInfo();
                            start.superType = supertype;
                            // On success, the returned info holds the term reached and all bounds
                            // gathered along the path to it.
                            Optional<TypeUtils2.SupertypeInfo> result = findClassNode(start, ((ClassTypeTerm) subtype).getRawClass());
                            List<TypeConstraint> argumentConstraints;
                            // `null` means either that no path to the raw class exists or that the
                            // arguments did not match. Otherwise the result is the argument
                            // equalities followed by the path bounds.
                            newConstraints = !result.isPresent() ? null
                                             : (argumentConstraints = unifyArguments(result.get().superType, subtype)) == null
                                             ? null
                                             : Stream.concat(
                                                     argumentConstraints.stream(),
                                                     result.get().bounds.stream())
                                                 .collect(Collectors.toList());
                        }

                    }
                    if (newConstraints == null) {
                        unresolved.add(tc);
                    } else {
                        for (TypeConstraint c : newConstraints) {
                            if (isReduced(c)) {
                                reduced.add(c);
                            } else {
                                nextUnreduced.add(c);
                            }
                        }
                    }
                }
                unreduced = nextUnreduced;
            }
            underResolved = Pair.of(reduced, unresolved);

            // Only the first unresolved constraint is reported. A caller one level up treats the
            // exception as this binding failing.
            if (!underResolved.second.isEmpty()) {
                TypeConstraint tc = underResolved.second.get(0);
                throw new UnificationException(tc.lhs, tc.rhs);
            }

            // all constraints have been reduced, and new ones have been generated -> solve them
            ArrayList<TypeConstraint> normalizedConstraints = new ArrayList<>();
            // Raw-type normalization works as follows. A constraint with a raw rhs is kept only
            // when it is an equality on a variable. A raw lhs with a variable rhs is turned into
            // the equality "variable = raw". Every other constraint involving a raw type is
            // dropped.
            for (TypeConstraint tc : underResolved.first) {
                if (tc.rhs instanceof RawTypeTerm) {
                    // discard Raw type
                    if (tc.isEquality && tc.lhs instanceof TypeVariableTerm) {
                        normalizedConstraints.add(tc);
                    }
                } else if (tc.lhs instanceof RawTypeTerm) {
                    if (tc.rhs instanceof TypeVariableTerm) {
                        // invert constraint
                        normalizedConstraints.add(new TypeConstraint(tc.rhs, tc.lhs, true));
                    }
                } else {
                    normalizedConstraints.add(tc);
                }
            }
            // The variables solved so far are carried into the new solve, so earlier bindings
            // shape the next round.
            solved = ConstraintSolver.solve(solver.getSolvedVariables(), normalizedConstraints);
            solved.simplifyConstraints();

            // stop once every new constraint is reduced
            if (!solved.getConstraints().stream().anyMatch(tc -> !isReduced(tc))) {
                break;
            }

            // check if we will also be recursing to constraints that we've seen before,
            // which would risk an infinite recursion
            assert !(solved.getConstraints().stream().collect(SetCollectors.toSet())
                        .containsAll(solver.getConstraints()) &&
                solver.getSolvedVariables().stream().collect(SetCollectors.toSet())
                        .containsAll(solved.getSolvedVariables())) :
                    MessageFormat.format("Recursing questionably: old {}, new {}", solver, solved);

            // otherwise, repeat
            depth += 1;
            // The freshly solved state becomes the input of the next pass, and constraints that
            // failed to reduce stop the loop there.
            solver = solved;
        }

        // Reached only when every remaining constraint is reduced.
        solved.checkConsistency();
        final List<TypeConstraint> newConstraints = solved.getConstraints();

        // score the variables of the subtyping constraints
        List<TypeVariable<?>> variables = newConstraints.stream()
            .filter(t -> !t.isEquality)
            .flatMap(t -> Stream.of(t.rhs.asVariable(), t.lhs.asVariable()))
            .flatMap(StreamUtils::stream)
            .distinct()
            .collect(Collectors.toList());
        // The scores are powers of two (64, 32, 16 and 8), so a higher criterion outweighs all
        // lower ones combined: 32 + 16 + 8 = 56, which is less than 64.
        Map<TypeVariable<?>, Integer> scores = variables.stream()
            .collect(SetCollectors.toMap(
                    Function.identity(),
                    var -> {
                        // Variables used both in equalities and in subtyping
                        // constraints are more bound.
                        int score = 0;
                        // `onRhs` is true when the variable is an operand of any equality. `onLhs`
                        // is true when it is an operand of any subtyping constraint, and both must
                        // hold for the 64.
                        boolean onRhs = newConstraints.stream()
                                .filter(t -> t.isEquality)
                                .flatMap(TypeUtils2::operands)
                                .anyMatch(x -> TypeUtils2.isVariableOf(x, var));
                        boolean onLhs = newConstraints.stream()
                                .filter(t -> !t.isEquality)
                                .flatMap(TypeUtils2::operands)
                                .anyMatch(x -> TypeUtils2.isVariableOf(x, var));
                        if (onRhs && onLhs) {
                            score += 1 << 6;
                        }

                        // Prefer A over U in A < Comparable<U>
                        boolean onLhsAttachedElsewhere = false;
                        boolean attachedOnlyByASubtypeConstraint = false;
                        // The flag is overwritten on each subtyping constraint with the variable
                        // as lhs. The last such constraint therefore decides whether the 32 is
                        // given.
                        for (TypeConstraint tc : newConstraints) {
                            if (!tc.isEquality) {
                                if (TypeUtils2.isVariableOf(tc.lhs, var)) {
                                    onLhsAttachedElsewhere = true;
                                    attachedOnlyByASubtypeConstraint = TypeUtils2.containsVariable(tc.rhs);
                                }
                            }
                        }
                        if (onLhsAttachedElsewhere && !attachedOnlyByASubtypeConstraint) {
                           score += 1 << 5;
                        }

                        // Prefer a variable that is not the subtype side of a constraint
                        // between two variables.
                        boolean onlyConstraintsAreToNonVar = newConstraints.stream()
                                .filter(t -> t.lhs instanceof TypeVariableTerm
                                        && t.rhs instanceof TypeVariableTerm)
                                .anyMatch(t -> !t.isEquality && TypeUtils2.isVariableOf(t.lhs, var));
                        if (!onlyConstraintsAreToNonVar) {
                            score += 1 << 4;
                        }

                        // Prefer something that doesn't refer to other variables
                        boolean referencedByAnOtherVariable =
                                newConstraints.stream()
                                        .flatMap(TypeUtils2::operands)
                                        .anyMatch(
                                                op -> !TypeUtils2.isVariableOf(op, var)
                                                        && TypeUtils2.mentionsVariable(var, op));
                        if (!referencedByAnOtherVariable) {
                            score += 1 << 3;
                        }
                        return score;
                    }));

        // The sort is stable, so variables with equal scores keep their first-appearance order.
        List<TypeVariable<?>> mostConstrained =
                variables.stream()
                        .sorted(Comparator.comparing(scores::get).reversed())
                        .collect(Collectors.toList());

        if (!mostConstrained.isEmpty()) {
            // Try to concretize the variables in order of decreasing score.
            UnificationException toSurface = null;
            // Backtracking: bind the variable, then recurse. If that throws a
            // `UnificationException`, the binding is undone and the next variable is tried.
            for (TypeVariable<?> v : mostConstrained) {
                try {
                    TypeTerm tt = selectMostSpecific(solved.getConstraints(), v);
                    // Deal with concrete type that might have nested variables:
                    if (TypeUtils2.mentionsVariable(v, tt)) {
                        // When the chosen term mentions the variable itself, a concrete class is
                        // looked for through the resolver instead.
                        tt = concretize(v, tt, resolve);
                    }
                    solved.addSolution(v, tt);

                    // The first binding whose recursion succeeds decides the result, and later
                    // candidates are never tried.
                    Unifier j1 = unifyRecursive(solved, resolve, depth + 1);
                    j1.constraints.addAll(underResolved.second);
                    return j1;
                } catch (UnificationException e) {
                    // The failed binding is taken back before the next variable is tried.
                    solved.getSolvedVariables().removeIf(pair -> pair.first.equals(v));
                    toSurface = e;
                }
            }
            // The list is non-empty and every iteration that does not return sets `toSurface`, so
            // the last failure is rethrown.
            throw Objects.requireNonNull(toSurface);
        } else {
            // No subtyping constraint mentions a variable here, so only equations remain.
            Unifier j1 = new Unifier();
            j1.constraints.addAll(underResolved.second);

            // The order matters: equations are solved first, then free variables are bound, and
            // only then is a substitution built over the result.
            solved.solveEquations();

            try {
                solved.bindFreeVariables();
            } catch (SubstitutionCycleException e1) {
                throw new AssertionError("Unreachable because every variable on a lhs appears only in one lhs", e1);
            }

            // we need to have no cycles in our mappings, because some of the
            // newly bound variables depend on others
            TypeSubstitution mappings;
            try {
                mappings = solved.buildSubstitution();
            }  catch (SubstitutionCycleException e1) {
                throw new AssertionError("Unreachable because every variable on a lhs, doesn't appear in a rhs", e1);
            }

            for (com.zalviren.cover.commons.adt.Pair<TypeVariable<?>, TypeTerm> solvedVariable : solved.getSolvedVariables()) {
                com.zalviren.cover.commons.adt.Pair<TypeVariable<?>, JavaType> mapping;
                // Each solved term is rewritten through the substitution first, so chains like T =
                // U and U = String yield String for T.
                final TypeTerm rhs = mappings.apply(solvedVariable.second);
                // A term that is still a variable, raw or wildcard after substitution is skipped.
                // That variable then gets no mapping, and `Substitution` resolves it to `OBJECT`.
                if (rhs instanceof TypeVariableTerm || rhs instanceof RawTypeTerm ||
                    rhs instanceof WildcardTypeTerm) {
                    continue;
                }
                mapping = com.zalviren.cover.commons.adt.Pair.of(solvedVariable.first, rhs.toSpec());
                j1.mappings.add(mapping);
            }

            return j1;
        }
    }

    /**
     * Chooses a type for the given variable from the bounds the constraints give it.
     */
    private static TypeTerm selectMostSpecific(List<TypeConstraint> constraints, TypeVariable<?> variable) {
        // With no constraints at all, every variable falls back to `Object`.
        if (constraints.isEmpty()) {
            return TypeTerm.fromSpec(JavaType.OBJECT);
        }
        List<TypeTerm> lowerBounds = new ArrayList<>();
        List<TypeTerm> upperBounds = new ArrayList<>();
        for (TypeConstraint tc : constraints) {
            boolean lhsIsVariable = tc.lhs.asVariable()
                    .map(x -> x.equals(variable)).orElse(Boolean.FALSE);
            boolean rhsIsVariable = tc.rhs.asVariable()
                    .map(x -> x.equals(variable)).orElse(Boolean.FALSE);
            // With the variable as lhs, the rhs becomes an upper bound, and also a lower bound for
            // an equality. With the variable as rhs, the lhs becomes a lower bound.
            if (lhsIsVariable) {
                upperBounds.add(tc.rhs);
                if (tc.isEquality) {
                    lowerBounds.add(tc.rhs);
                }
                continue;
            }
            if (rhsIsVariable) {
                lowerBounds.add(tc.lhs);
                if (tc.isEquality) {
                    lowerBounds.add(tc.lhs);
                }
            }
        }
        // Lower bounds take precedence, and upper bounds are used only when none exist.
        if (!lowerBounds.isEmpty()) {
            return TypeUtils2.selectMostSpecific(lowerBounds);
        }
        Optional<TypeTerm> mostSpecific = TypeUtils2.findMostSpecific(upperBounds);
        if (mostSpecific.isPresent()) {
            return mostSpecific.get();
        }
        // prefer a single primitive upper bound
        List<TypeTerm> primitives = upperBounds.stream()
                .filter(t -> t instanceof ClassTypeTerm)
                .filter(t -> ((ClassTypeTerm) t).getRawClass().isPrimitive())
                .distinct()
                .collect(Collectors.toList());
        // Upper bounds are deduplicated before counting primitives. If none is most specific, one
        // distinct primitive is chosen. Otherwise the first primitive is chosen, or the first
        // upper bound when there is no primitive.
        if (primitives.size() == 1) {
            return primitives.get(0);
        }
        return primitives.isEmpty() ? upperBounds.get(0) : primitives.get(0);
    }

    /**
     * Tries each class the resolver returns for the raw class name, excluding the raw class
     * itself. The first class for which "variable = class" and "variable <: type" unify together
     * is returned. It throws a `UnificationException` when no candidate fits, with the last
     * failure as cause if any candidate was tried.
     */
    private static TypeTerm concretize(TypeVariable<?> variable, TypeTerm type, Function<String, Stream<Class<?>>> resolve) throws UnificationException {
        Exception error = null;
        if (type instanceof ClassTypeTerm) {
            final ClassTypeTerm classTypeTerm = ((ClassTypeTerm) type);
            List<Class<?>> candidates = resolve.apply(classTypeTerm.getRawClass().getTypeName())
                    .filter(t -> t != classTypeTerm.getRawClass())
                    .collect(Collectors.toList());
            for (Class<?> c : candidates) {
                TypeTerm candidate = TypeTerm.forClass(c);
                List<TypeConstraint> testResolution = new ArrayList<>();
                testResolution.add(TypeConstraint.builderForVariable(variable).equalTo(candidate));
                testResolution.add(TypeConstraint.builderForVariable(variable).subtypeOf(type));
                try {
                    unify(testResolution);
                    return candidate;
                } catch (Exception e) {
                    // unify throws its checked exceptions without declaring them
                    if (!(e instanceof UnificationException || e instanceof IntractableException
                            || e instanceof SubstitutionCycleException || e instanceof DepthExceededException)) {
                        // Exceptions other than the four unification failures are not candidate
                        // rejections and are passed on unchanged.
                        throw e;
                    }
                    // Only the most recent failure is kept as the cause.
                    error = e;
                }
            }
        }
        if (error != null) {
            throw new UnificationException(
                    new TypeVariableTerm(variable),
                    type,
                    error);
        }
        throw new UnificationException(
                new TypeVariableTerm(variable),
                type);
    }

    /**
     * A constraint counts as reduced when its lhs is a variable or its rhs has no wildcard. With a
     * wildcard rhs, it is reduced only when it is an equality whose lhs has no wildcard. Example:
     * a subtyping constraint with a class lhs and a wildcard-bearing rhs is unreduced.
     */
    private static boolean isReduced(TypeConstraint tc) {
        if (!(tc.lhs instanceof TypeVariableTerm)) {
            boolean hasWildCard = tc.rhs.hasWildcard();
            if (hasWildCard) {
                if (!tc.isEquality || tc.lhs.hasWildcard()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Depth-first search through the supertype graph for a class term whose raw class equals the
     * target. Before each child is searched, the bounds gathered so far are appended to it, so the
     * node found carries every bound on its path. Non-class terms and supertype lookup failures
     * end that branch empty.
     */
    private static Optional<TypeUtils2.SupertypeInfo> findClassNode(@Nullable TypeUtils2.SupertypeInfo start,
                                                                    Type supertypeRawClass) {
        if (start == null) {
            return Optional.empty();
        }
        if (!(start.superType instanceof ClassTypeTerm)) {
            return Optional.empty();
        }
        if (((ClassTypeTerm) start.superType).getRawClass().equals(supertypeRawClass)) {
            return Optional.of(start);
        }
        List<TypeUtils2.SupertypeInfo> superTypes;
        try {
            superTypes = TypeUtils2.supertypesOf((ClassTypeTerm) start.superType);
        } catch (TypeTermException e) {
            return Optional.empty();
        }
        for (TypeUtils2.SupertypeInfo next : superTypes) {
            next.bounds.addAll(start.bounds);
            final Optional<TypeUtils2.SupertypeInfo> result = findClassNode(next, supertypeRawClass);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns `null` when the shapes differ: one side is an array and the other is not, either
     * side is a variable, the two classes have different raw classes, or the argument counts
     * differ. Otherwise it pairs the arguments by position, supertype argument as lhs. Example:
     * Map<K,V> against Map<String,Integer> gives K = String and V = Integer. Two terms with no
     * arguments give an empty list, which counts as success.
     */
    @Nullable
    private static List<TypeConstraint> unifyArguments(final TypeTerm supertype, final TypeTerm subtype) {
        if ((subtype instanceof ArrayTypeTerm) != (supertype instanceof ArrayTypeTerm)) {
            return null;
        }

        if (subtype instanceof TypeVariableTerm || supertype instanceof TypeVariableTerm) {
            return null;
        }
        if (subtype instanceof ClassTypeTerm && supertype instanceof ClassTypeTerm) {
            if (!((ClassTypeTerm) subtype).getRawClass().equals(((ClassTypeTerm) supertype).getRawClass())) {
                return null;
            }
        }
        TypeTerm[] lhs = supertype.arguments();
        TypeTerm[] rhs = subtype.arguments();
        if (rhs.length != lhs.length) {
           return null;
        }
        List<TypeConstraint> newConstraints = new ArrayList<>();
        for (int i = 0; i < rhs.length; i++) {
            newConstraints.add(TypeConstraint.builderFor(lhs[i]).equalTo(rhs[i]));
        }
        return newConstraints;
    }

    /**
     * Multi-line dump of the mappings and the unhandled constraints, framed by begin and end
     * markers.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        final String newline = System.lineSeparator();
        sb.append("== begin unifier ==")
            .append(newline);
        sb.append("Mappings (")
            .append(mappings.size())
            .append("):")
            .append(newline);
        mappings.forEach(m -> sb.append(" ")
            .append(m.first)
            .append(" = ")
            .append(m.second)
            .append(newline));
        sb.append(newline);
        if (constraints.isEmpty()) {
            sb.append("No unhandled constraint.")
                .append(newline);
        } else {
            sb.append("Unhandled constraints (")
                .append(constraints.size())
                .append(")")
                .append(newline);
            constraints.forEach(c -> sb.append(" ")
                .append(c)
                .append(newline));
        }
        sb.append("== end unifier ==")
            .append(newline);
        return sb.toString();
    }
}
