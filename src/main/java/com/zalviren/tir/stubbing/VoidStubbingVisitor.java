/*
 * Stubs void methods with Mockito's stubber form: an action becomes doThrow, doNothing or
 * doCallRealMethod through the proxy, stub.when(mock) yields the mock to stub, and invoking the
 * method on that mock with matchers registers the behaviour. Return-value and key-holder actions
 * are rejected with UnsupportedOperationException.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.fuzztest.shared.proxy.mockito.IStubber;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.annotation.Nullable;

public class VoidStubbingVisitor implements ActionVisitor<Object, Object> {
    private final MockitoProxy proxy;

    private VoidStubbingVisitor(final MockitoProxy proxy) {
        this.proxy = proxy;
    }

    public static void stubVoidMethod(
            ResolvedExecutable method,
            Object instance,
            List<ArgumentMatcher<Object>> argumentMatchers,
            List<StubAction<Object>> mockActions,
            @Nullable MockitoProxy proxy)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // These checks run only when assertions are enabled. An empty list passes the second one,
        // since allMatch is true on an empty stream, and then fails at get(0).
        assert mockActions.stream().noneMatch(a -> a instanceof ReturnValueAction)
                : "Mocking - void methods can't return values";
        assert mockActions.size() == 1 || mockActions.stream().allMatch(a -> (a instanceof DoNothingAction))
                : "Only one mock action is or multiple doNothing actions are supported for void methods.";
        assert proxy != null : "Expected non-null mockito";
        assert !method.isStatic() : String.format("Expected %s is not static", method.getDisplayName());
        // Only the first action is used; the assertions allow more than one only when all are
        // DoNothingAction.
        IStubber stub = (IStubber) mockActions.get(0).accept(new VoidStubbingVisitor(proxy));
        // The invocation's return value is dropped; calling the method on the object from when is
        // what registers the stub.
        MockitoMatcherVisitor.invokeWithMatchers(
                proxy, method, stub.when(instance), argumentMatchers);
    }

    @Override
    public Object visit(KeyHolderAction keyHolder) {
        throw new UnsupportedOperationException(
                "Reflective visitor: mocking a void method "
                        + "to return an answer is not supported yet");
    }

    @Override
    public Object visit(ThrowAction<Object> throwAction) {
        return proxy.doThrow((Throwable) throwAction.throwable);
    }

    @Override
    public Object visit(ReturnValueAction<Object> returnAction) {
        throw new UnsupportedOperationException(
                "Reflective visitor: mocking a method to return a value "
                        + "is not supported yet");
    }

    @Override
    public Object visit(DoNothingAction<Object> returnAction) {
        return proxy.doNothing();
    }

    @Override
    public Object visit(CallRealMethodAction<Object> stubAction) {
        return proxy.doCallRealMethod();
    }
}
