// Replacement for outside code (the host's Mockito proxy): hands on to Mockito's
// OngoingStubbing; each then* gives the stubbing the next action chains onto.
package com.zalviren.fuzztest.shared.proxy.mockito;

import org.mockito.stubbing.OngoingStubbing;

public final class IOngoingStubbing<T> {
    private final OngoingStubbing<T> stubbing;

    IOngoingStubbing(final OngoingStubbing<T> stubbing) {
        this.stubbing = stubbing;
    }

    @SuppressWarnings("unchecked")
    public IOngoingStubbing<T> thenReturn(final Object value) {
        return new IOngoingStubbing<>(stubbing.thenReturn((T) value));
    }

    public IOngoingStubbing<T> thenThrow(final Throwable throwable) {
        return new IOngoingStubbing<>(stubbing.thenThrow(throwable));
    }

    public IOngoingStubbing<T> thenThrow(final Class<? extends Throwable> throwableType) {
        return new IOngoingStubbing<>(stubbing.thenThrow(throwableType));
    }

    public IOngoingStubbing<T> thenAnswer(final IAnswer answer) {
        return new IOngoingStubbing<>(stubbing.thenAnswer(invocation -> answer.answer(invocation::getArguments)));
    }
}
