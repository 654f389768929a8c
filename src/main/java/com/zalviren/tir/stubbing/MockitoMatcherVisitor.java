/*
 * Turns the package's ArgumentMatcher values into Mockito matcher objects and uses them to make a
 * stubbing call on a mock. toMatchers runs each matcher through its own visitor and keeps list
 * order, since Mockito binds matchers to parameters in the order they are created.
 * invokeWithMatchers then calls the resolved method reflectively on the mock with those matchers,
 * stopping the proxy's argument recording for the call. Equality matchers become eq; typed
 * matchers become any, a primitive any, isA, or isA-or-null.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.execute.MethodInvoker;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Deals with all MatcherVisitor nodes in this package by producing an Object that represents an
 * equivalent ArgumentMatcher for Mockito.
 */
public class MockitoMatcherVisitor implements MatcherVisitor<Object, Object> {
    /**
     * Source of every matcher object this visitor creates.
     */
    private final MockitoProxy proxy;

    private MockitoMatcherVisitor(final MockitoProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Returns one Mockito matcher per input, in input order; an empty input gives an empty list.
     */
    public static List<Object> toMatchers(
            final MockitoProxy proxy,
            final List<ArgumentMatcher<Object>> argumentMatchers) {
        return argumentMatchers
                .stream()
                .map(m -> m.accept(new MockitoMatcherVisitor(proxy)))
                .collect(Collectors.toList());
    }

    /**
     * Returns whatever the reflective call yields on the mock; StubInvocationConsumer hands it to
     * when, while VoidStubbingVisitor drops it.
     */
    public static Object invokeWithMatchers(
            MockitoProxy proxy,
            ResolvedExecutable method,
            Object instance,
            List<ArgumentMatcher<Object>> argumentMatchers)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Recording is stopped before the matcher call and started again after it; if invoke2
        // throws, the restart is skipped.
        proxy.getMockInvocationRecorder().stopArgumentRecording();
        // Matchers are created right before the invocation because Mockito collects them for the
        // next call made on a mock, and every argument gets one since Mockito does not allow
        // mixing matchers with raw values.
        List<Object> mockitoMatchers = toMatchers(proxy, argumentMatchers);
        Object stub = MethodInvoker.invoke2(method.getExecutable(),
                method.getDefiningType().getRawClass(),
                null,
                instance,
                mockitoMatchers.toArray(),
                null,
                null,
                false,
                null);
        proxy.getMockInvocationRecorder().startArgumentRecording();
        return stub;
    }

    /**
     * eq compares the actual argument with the held value using equals.
     */
    @Override
    public Object visit(final EqMatcher<Object> matcher) {
        return proxy.eq(matcher.value);
    }

    @Override
    public Object visit(final TypedArgumentMatcher<Object> matcher) {
        return matcherFor(matcher.argType, matcher.expandVarArgs);
    }

    /**
     * Uses the same matcherFor mapping as TypedArgumentMatcher, from argType and expandVarArgs.
     */
    @Override
    public Object visit(final TypedMatcher<Object> matcher) {
        return matcherFor(matcher.argType, matcher.expandVarArgs);
    }

    /**
     * Maps a type to a matcher accepting any argument of it; for example, a type that is not a raw
     * term and equals TypeUtils2.intType yields anyInt.
     */
    private Object matcherFor(final TypeTerm argType, boolean expandVarArgs) {
        if (argType.isRawTerm()) {
            // Without var-args expansion a raw term matches anything via any.
            if (!expandVarArgs) {
                return proxy.any();
            }
            final Optional<Class<?>> erasedClassType = TypeUtils2.eraseWildcards(argType).asClass();
            // With expansion, any is used only when the proxy reports it can match var-args;
            // otherwise the wildcard-erased class is matched with isA.
            if (proxy.anyCanMatchVarArgs()) {
                return proxy.any();
            } else {
                return proxy.isA(erasedClassType.get());
            }
        }
        //Int
        else if (argType.equals(TypeUtils2.intType)) {
            return proxy.anyInt();
        }
        //Long
        else if (argType.equals(TypeUtils2.longType)) {
            return proxy.anyLong();
        }
        //Short
        else if (argType.equals(TypeUtils2.shortType)) {
            return proxy.anyShort();
        }
        //Float
        else if (argType.equals(TypeUtils2.floatType)) {
            return proxy.anyFloat();
        }
        //Double
        else if (argType.equals(TypeUtils2.doubleType)) {
            return proxy.anyDouble();
        }
        //Boolean
        else if (argType.equals(TypeUtils2.booleanType)) {
            return proxy.anyBoolean();
        }
        //Byte
        else if (argType.equals(TypeUtils2.byteType)) {
            return proxy.anyByte();
        }
        //Char
        else if (argType.equals(TypeUtils2.charType)) {
            return proxy.anyChar();
        }
        //General type: match instances of the class or null
        else {
            // Wildcards are erased first so a class can be derived; if none can be, the assertion
            // fires when assertions are enabled, and otherwise get throws NoSuchElementException.
            final Optional<Class<?>> erasedClassType =
                    TypeUtils2.eraseWildcards(argType).asClass();
            // Assert that matchers should be called on Concrete classes.
            assert erasedClassType.isPresent() :
                    "Argument matchers work on concrete types, got " + erasedClassType;
            return proxy.or(
                    proxy.isA(erasedClassType.get()),
                    proxy.isNull());
        }
    }
}
