// Replacement for outside code: the host's Mockito proxy, a small working replacement that hands
// on to mockito-core 5 (Mockito, ArgumentMatchers, AdditionalMatchers). Matchers are Mockito's
// own: they are registered on the calling thread and give placeholder values (boxed here).
// Mockito's static mocks belong to the thread that made them.
package com.zalviren.fuzztest.shared.proxy.mockito;

import com.zalviren.cover.commons.callback.ConstructionInterceptor;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;

import org.mockito.AdditionalMatchers;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.exceptions.base.MockitoException;

public final class MockitoProxy {
    private final MockInvocationRecorder recorder = new MockInvocationRecorder();

    /** A mock of the class; it is added to this proxy's recording. */
    public Object stub(final Class<?> type) {
        final Object mock = Mockito.mock(type);
        ensureInvocationListener(mock, recorder);
        return mock;
    }

    /** Mocks the class's static methods on the calling thread; the class is added to the recording. */
    public <T> IMockedStatic<T> staticStub(final Class<T> type) throws MockStaticException {
        try {
            final IMockedStatic<T> mockedStatic = new IMockedStatic<>(Mockito.mockStatic(type));
            ensureInvocationListener(type, recorder);
            return mockedStatic;
        } catch (MockitoException e) {
            throw new MockStaticException(e);
        }
    }

    /** Mocks the class's constructors; each instance made is handed to the interceptor. */
    public MockedConstruction makeMockConstruction(final Class<?> type, final ConstructionInterceptor interceptor) {
        return new MockedConstruction(Mockito.mockConstruction(type, (mock, context) -> interceptor.accept(mock)));
    }

    /**
     * Mockito 5 attaches invocation listeners only when a mock is made, so the recorder keeps the
     * mock instead and reads Mockito's record of its invocations.
     */
    public void ensureInvocationListener(final Object mock, final MockInvocationRecorder invocationRecorder) {
        invocationRecorder.add(mock);
    }

    public MockInvocationRecorder getMockInvocationRecorder() {
        return recorder;
    }

    /** Stubs the call just made on a mock (with matchers as arguments). */
    public IOngoingStubbing<Object> when(final Object methodCall) {
        return new IOngoingStubbing<>(Mockito.when(methodCall));
    }

    /** The mock, set to check that the call next made on it (with matchers as arguments) was made that many times. */
    public Object verify(final Object mock, final int times) {
        return Mockito.verify(mock, Mockito.times(times));
    }

    public IStubber doThrow(final Throwable throwable) {
        return new IStubber(Mockito.doThrow(throwable));
    }

    public IStubber doNothing() {
        return new IStubber(Mockito.doNothing());
    }

    public IStubber doCallRealMethod() {
        return new IStubber(Mockito.doCallRealMethod());
    }

    public Object eq(final Object value) {
        return ArgumentMatchers.eq(value);
    }

    public Object any() {
        return ArgumentMatchers.any();
    }

    public Object anyInt() {
        return ArgumentMatchers.anyInt();
    }

    public Object anyLong() {
        return ArgumentMatchers.anyLong();
    }

    public Object anyShort() {
        return ArgumentMatchers.anyShort();
    }

    public Object anyFloat() {
        return ArgumentMatchers.anyFloat();
    }

    public Object anyDouble() {
        return ArgumentMatchers.anyDouble();
    }

    public Object anyBoolean() {
        return ArgumentMatchers.anyBoolean();
    }

    public Object anyByte() {
        return ArgumentMatchers.anyByte();
    }

    public Object anyChar() {
        return ArgumentMatchers.anyChar();
    }

    public Object isA(final Class<?> type) {
        return ArgumentMatchers.isA(type);
    }

    public Object isNull() {
        return ArgumentMatchers.isNull();
    }

    /** Combines the two matchers just made into one that accepts what either accepts. */
    public Object or(final Object first, final Object second) {
        return AdditionalMatchers.or(first, second);
    }

    /**
     * False: since Mockito 5, any() no longer matches a whole varargs array, so a varargs
     * parameter takes isA of its array type.
     */
    public boolean anyCanMatchVarArgs() {
        return false;
    }
}
