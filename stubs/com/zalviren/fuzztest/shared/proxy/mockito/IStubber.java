// Replacement for outside code (the host's Mockito proxy): hands on to Mockito's Stubber, the
// doX().when(mock) form used for void methods.
package com.zalviren.fuzztest.shared.proxy.mockito;

import org.mockito.stubbing.Stubber;

public final class IStubber {
    private final Stubber stubber;

    IStubber(final Stubber stubber) {
        this.stubber = stubber;
    }

    /** The mock to call the stubbed method on, with the matchers as arguments. */
    public <T> T when(final T mock) {
        return stubber.when(mock);
    }
}
