/*
 * Stubs one method on whatever mock it is handed, so the stubbing can be applied once a mock
 * exists, for example through MockedConstructionHandle.register. Void methods go through
 * VoidStubbingVisitor's doX().when(mock) form; others call the method on the mock with matchers
 * inside when and then apply the action chain. Reflective failures surface as
 * IllegalStateException with the cause attached.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;

public final class StubInvocationConsumer implements Consumer<Object> {
    private final ResolvedExecutable method;
    private final List<ArgumentMatcher<Object>> argMatchers;
    private final List<StubAction<Object>> actions;
    private final MockitoProxy proxy;

    public StubInvocationConsumer(final MockitoProxy proxy,
                                  final ResolvedExecutable method,
                                  final List<ArgumentMatcher<Object>> argMatchers,
                                  final List<StubAction<Object>> actions) {
        this.proxy = proxy;
        this.method = method;
        this.argMatchers = argMatchers;
        this.actions = actions;
    }

    @Override
    public void accept(final Object mock) {
        try {
            // Void methods need the stubber form because a void call has no value to pass to when.
            if (method.getReturnType().equals(TypeUtils2.voidType)) {
                VoidStubbingVisitor.stubVoidMethod(method, mock, argMatchers, actions, proxy);
            } else {
                StubbingVisitor.applyStubActions(
                        proxy.when(
                                MockitoMatcherVisitor.invokeWithMatchers(proxy, method, mock, argMatchers)),
                        actions);
            }
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new IllegalStateException("Unable to create Mockito stub", e);
        }
    }

    @Override
    public String toString() {
        // Gives a readable form such as mock -> when(mock.get([...])).[...], built from the lists'
        // own toString.
        return "mock -> when(mock."
                + method.getExecutable().getName()
                + "(" + argMatchers + "))." + actions;
    }
}
