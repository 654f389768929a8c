/*
 * Checks TypeResolver2 through the test's class loader. Class names and generic signatures turn
 * into JavaType values, method lookups substitute the owner's type arguments, and type parameters
 * bounded by other parameters resolve. A missing class raises BaseException. Resolved executables
 * convert to the typeterm form, which keeps explicit type arguments and reads parameter names from
 * the class file.
 */
package com.zalviren.tir.resolve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.tir.Calc;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.ResolvedExecutable;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class TypeResolutionTest {
    private final TypeResolver2 resolver = new TypeResolver2(getClass().getClassLoader());

    @Test
    void resolvesClassesGenericsMethodsAndSignatures() {
        assertEquals(JavaType.ofRaw(Calc.class), resolver.resolveClass("com.zalviren.tir.Calc"));
        JavaType listOfString = resolver.resolveGeneric("java.util.List", List.of(JavaType.STRING));
        assertEquals(List.class, listOfString.getRawClass());
        assertArrayEquals(new JavaType[] {JavaType.STRING}, listOfString.getTypeArguments());

        JavaType arrayListOfString = resolver.resolveGeneric("java.util.ArrayList", List.of(JavaType.STRING));
        // The descriptor is the erased one, returning Object; the receiver's String argument
        // replaces the element type, so get returns String. The last argument is null here, where
        // no explicit type arguments are given.
        ResolvedExecutable get = resolver.resolveMethod(arrayListOfString, "get", "(I)Ljava/lang/Object;", null);
        assertEquals(JavaType.STRING, get.getReturnType());

        assertEquals(listOfString, resolver.parseSignature("Ljava/util/List<Ljava/lang/String;>;"));
        // In the signature grammar '-' marks a super wildcard and '[' an array, so an array of
        // List<-Integer> becomes List<? super Integer>[].
        assertEquals("java.util.Map<java.lang.String,java.util.List<? super java.lang.Integer>[]>",
                resolver.parseSignature("Ljava/util/Map<Ljava/lang/String;[Ljava/util/List<-Ljava/lang/Integer;>;>;")
                        .toString());
    }

    @Test
    void typeParametersBoundedByOtherParametersResolve() {
        // a wildcard bounded by a self-bounded variable that is not on the path
        assertEquals("[java.util.List<? extends java.lang.Comparable>]", Arrays.toString(resolver.resolveMethod(
                JavaType.of(ResolveSample.class), "count", "(Ljava/util/List;)I", null).getParameterTypes()));
        // A extends B extends C: every argument follows the chain to C's
        JavaType number = JavaType.of(Number.class);
        assertArrayEquals(new JavaType[] {number, number, number}, resolver.resolveGeneric(
                ResolveSample.Chain.class.getName(), List.of(JavaType.of(Integer.class), number, number)).getTypeArguments());
        // V extends List<U>, where U's first bound is the variable T
        assertEquals(List.class, resolver.resolveMethod(JavaType.of(ResolveSample.class), "pick",
                "(Ljava/util/List;)Ljava/util/List;", null).getReturnType().getRawClass());
    }

    @Test
    void aClassThatDoesNotExistIsReportedAsClassLoadingFailure() {
        // The message is checked for both the failure kind and the requested name; each assertion
        // prints the message when it fails.
        BaseException e = assertThrows(BaseException.class,
                () -> resolver.resolveClass("com.zalviren.tir.NoSuchClass"));
        assertTrue(e.getMessage().startsWith("Class loading failed"), e.getMessage());
        assertTrue(e.getMessage().contains("com.zalviren.tir.NoSuchClass"), e.getMessage());
    }

    @Test
    void aGenericMethodKeepsItsTypeArgumentAsTypeTermExecutable() {
        // The final argument supplies String as the explicit type argument of emptyList, so the
        // return type comes back as List<String>.
        ResolvedExecutable emptyList = resolver.resolveMethod(
                JavaType.of(Collections.class), "emptyList", "()Ljava/util/List;", List.of(JavaType.STRING));
        com.zalviren.tir.typeterm.ResolvedExecutable term =
                com.zalviren.tir.typeterm.ResolvedExecutable.fromInvocation(emptyList);
        assertEquals(List.of(TypeTerm.forClass(String.class)), term.getTypeArguments());
        // fromInvocation keeps the type argument and carries the substituted return type over as a
        // ClassTypeTerm.
        assertEquals(new ClassTypeTerm(List.class, TypeTerm.forClass(String.class)), term.getReturnType());
    }

    @Test
    void parameterNamesComeFromTheClassFile() {
        // add is an instance method, so slot 0 holds this and left and right sit in slots 1 and 2.
        ResolvedExecutable add = resolver.resolveMethod(JavaType.of(Calc.class), "add", "(II)I", null);
        assertEquals(List.of("left", "right"),
                com.zalviren.tir.typeterm.ResolvedExecutable.fromInvocation(add).getParameterNames());
        // static: slots start at 0, and a long takes two of them
        ResolvedExecutable span = resolver.resolveMethod(
                JavaType.of(ResolveSample.class), "span", "(JILjava/lang/String;)J", null);
        // For span, from takes slots 0 and 1, count slot 2 and unit slot 3.
        assertEquals(List.of("from", "count", "unit"),
                com.zalviren.tir.typeterm.ResolvedExecutable.fromInvocation(span).getParameterNames());
    }
}
