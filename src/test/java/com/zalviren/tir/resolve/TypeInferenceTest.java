/*
 * Tests type inference in several parts. A TypeInstantiator fills in class and method type
 * arguments from a class loader and an index of class names. TypeUtils2.normaliseArguments
 * substitutes resolved arguments into the ones that refer to them, reachableTypes walks supertypes
 * under a Budget, and Unifier2 and TypeSubstitution refuse bad bindings. Each test builds its own
 * instantiator, unifier or substitution, so no state carries between tests. The constraint
 * package's TypeUtils2 is written out in full because the imported TypeUtils2 comes from the types
 * package.
 */
package com.zalviren.tir.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.CodeInformation;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tir.constraint.ClassNameResolver;
import com.zalviren.tir.constraint.EqualityConstraint2;
import com.zalviren.tir.constraint.Unifier2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.types.TypeUtils2;
import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import org.junit.jupiter.api.Test;

class TypeInferenceTest {
    private final ClassLoader loader = getClass().getClassLoader();

    /**
     * The given names form the code index from which the instantiator draws candidate classes; the
     * package string and the loader are the same for every test.
     */
    private TypeInstantiator instantiator(String... indexed) {
        return new TypeInstantiator("com.zalviren.tir.resolve", loader, new CodeInformation(loader, List.of(indexed)));
    }

    @Test
    void instantiatesBoundedClassesWithClosedArgumentsWithinTheirBounds() {
        // Only InferBox itself is indexed, yet its first argument must come out closed and be a
        // subtype of Number.
        ClassTypeTerm box = instantiator(InferBox.class.getName()).resolveTypeArguments(InferBox.class);
        assertEquals(InferBox.class, box.getRawClass());
        assertTrue(box.freeVariables().isEmpty());
        assertTrue(Number.class.isAssignableFrom(box.arguments()[0].asClass().orElseThrow()), box.toString());

        // a self-bounded parameter takes a candidate from the code index that meets its bound
        ClassTypeTerm sorted = instantiator("java.lang.String").resolveTypeArguments(InferBox.Sorted.class);
        assertEquals(new ClassTypeTerm(InferBox.Sorted.class, TypeTerm.forClass(String.class)), sorted);
    }

    @Test
    void infersAMethodTypeArgumentFromTheArgumentType() throws Exception {
        Method first = InferBox.class.getMethod("first", List.class);
        TypeTerm listOfInteger = new ClassTypeTerm(List.class, TypeTerm.forClass(Integer.class));
        // The List<Integer> argument fixes first's type argument as Integer, which then also
        // becomes its return type.
        com.zalviren.tir.typeterm.ResolvedExecutable resolved = instantiator("java.lang.Integer")
                .resolveExecutable(TypeTerm.forClassTerm(InferBox.class, true), first, listOfInteger);
        assertEquals(List.of(TypeTerm.forClass(Integer.class)), resolved.getTypeArguments());
        assertEquals(TypeTerm.forClass(Integer.class), resolved.getReturnType());
    }

    @Test
    void normalisingSubstitutesEveryResolvedArgumentAndFollowsChainsOfBounds() {
        TypeTerm string = TypeTerm.forClass(String.class);
        TypeVariable<?>[] pending = InferBox.Pending.class.getTypeParameters();
        // Worked example: argument 3 is List<P2>, argument 2 is List<P0> and argument 0 is String.
        // Normalising must therefore follow two substitutions and give List<List<String>> in
        // position 3.
        ClassTypeTerm normalised = TypeUtils2.normaliseArguments(new ClassTypeTerm(InferBox.Pending.class,
                string, TypeTerm.forClass(Integer.class),
                new ClassTypeTerm(List.class, new TypeVariableTerm(pending[0])),
                new ClassTypeTerm(List.class, new TypeVariableTerm(pending[2]))));
        assertEquals(new ClassTypeTerm(List.class, new ClassTypeTerm(List.class, string)), normalised.arguments()[3]);

        TypeTerm number = TypeTerm.forClass(Number.class);
        // The two Integer arguments must become Number, giving Chain<Number, Number, Number>.
        assertEquals(new ClassTypeTerm(ResolveSample.Chain.class, number, number, number),
                TypeUtils2.normaliseArguments(new ClassTypeTerm(ResolveSample.Chain.class,
                        TypeTerm.forClass(Integer.class), TypeTerm.forClass(Integer.class), number)));
    }

    @Test
    void reachableTypesIncludeIndirectSupertypes() {
        TypeTerm string = TypeTerm.forClass(String.class);
        // ArrayList reaches Collection only through List and AbstractList, so this checks that the
        // walk goes past direct supertypes.
        assertTrue(com.zalviren.tir.constraint.TypeUtils2.reachableTypes(
                        new ClassTypeTerm(ArrayList.class, string), new Budget(1000))
                .contains(new ClassTypeTerm(Collection.class, string)));
    }

    @Test
    void reachableTypesCutShortByTheBudgetAreNotReusedForALargerBudget() {
        TypeTerm deque = new ClassTypeTerm(ConcurrentLinkedDeque.class, TypeTerm.forClass(Short.class));
        // A zero budget cuts the walk short. The second call with a budget of 1000 must find more
        // types, so the cut result must not be served again.
        int cut = com.zalviren.tir.constraint.TypeUtils2.reachableTypes(deque, new Budget(0)).size();
        assertTrue(com.zalviren.tir.constraint.TypeUtils2.reachableTypes(deque, new Budget(1000)).size() > cut);
    }

    @Test
    void theSolverRefusesViolatedBoundsAndSubstitutionCycles() {
        TypeVariable<?> t = InferBox.class.getTypeParameters()[0];
        TypeVariableTerm variable = new TypeVariableTerm(t);
        // solveWithBound bounds t by Number, so Integer binds t to Integer.
        assertEquals(Optional.of(Map.of(t, TypeTerm.forClass(Integer.class))),
                solveWithBound(variable, TypeTerm.forClass(Integer.class)).map(TypeSubstitution::getMappings));
        // String is not a Number, so solving yields no substitution at all.
        assertEquals(Optional.empty(), solveWithBound(variable, TypeTerm.forClass(String.class)));

        TypeSubstitution substitution = new TypeSubstitution();
        // Binding t to List<t> would make t contain itself, so bind throws
        // SubstitutionCycleException and leaves no mapping behind.
        assertThrows(SubstitutionCycleException.class,
                () -> substitution.bind(t, new ClassTypeTerm(List.class, variable)));
        assertTrue(substitution.getMappings().isEmpty());
    }

    /**
     * A new Unifier2 for each call keeps the constraints of one solve out of the next. The Number
     * bound is set on the variable before the equality is added.
     */
    private Optional<TypeSubstitution> solveWithBound(TypeVariableTerm variable, TypeTerm value) {
        Unifier2 unifier = new Unifier2(ClassNameResolver.forLoader(loader));
        unifier.bind(variable).bound(TypeTerm.forClass(Number.class));
        unifier.add(new EqualityConstraint2(variable, value));
        return unifier.solve();
    }
}
