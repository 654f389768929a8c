// Replacement for outside code (the host's Mockito proxy): hands on to Mockito's MockedStatic.
// Mockito's static mocks belong to the thread that made them: stub, read and close this one on
// that thread.
package com.zalviren.fuzztest.shared.proxy.mockito;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.exceptions.base.MockitoException;

public final class IMockedStatic<T> {
    private final MockedStatic<T> mockedStatic;

    IMockedStatic(final MockedStatic<T> mockedStatic) {
        this.mockedStatic = mockedStatic;
    }

    /** Stubs the static call the verification makes (with matchers as arguments). */
    public <S> IOngoingStubbing<S> when(final MockedStatic.Verification verification) {
        return new IOngoingStubbing<>(mockedStatic.when(verification));
    }

    /** Checks that the static call the verification makes (with matchers as arguments) was made that many times. */
    public void verify(final MockedStatic.Verification verification, final int times) {
        try {
            mockedStatic.verify(verification, Mockito.times(times));
        } catch (MockitoException e) {
            // Mockito wraps the verification failures that are not its own type, such as the
            // opentest4j ones it throws when that library is present.
            if (e.getCause() instanceof AssertionError) {
                throw (AssertionError) e.getCause();
            }
            throw e;
        }
    }

    public void close() {
        mockedStatic.close();
    }
}
