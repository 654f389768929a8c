// Replacement for outside code (the host's Mockito proxy): hands on to Mockito's
// MockedConstruction. Like a static mock it belongs to the thread that made it.
package com.zalviren.fuzztest.shared.proxy.mockito;

public final class MockedConstruction {
    private final org.mockito.MockedConstruction<?> construction;

    MockedConstruction(final org.mockito.MockedConstruction<?> construction) {
        this.construction = construction;
    }

    public void close() {
        construction.close();
    }
}
