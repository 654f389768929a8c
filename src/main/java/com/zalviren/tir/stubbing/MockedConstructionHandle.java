/*
 * Pairs a MockedConstruction with a CompositeConsumer supplied alongside it. register adds a
 * StubInvocationConsumer to that composite, and close only closes the construction, leaving the
 * registered consumers in place. Being Closeable, a handle fits try-with-resources.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.cover.commons.function.CompositeConsumer;
import com.zalviren.fuzztest.shared.proxy.mockito.MockedConstruction;

import java.io.Closeable;

public final class MockedConstructionHandle implements Closeable {

    private final MockedConstruction construction;
    private final CompositeConsumer<Object> consumer;

    public MockedConstructionHandle(
            MockedConstruction construction,
            CompositeConsumer<Object> consumer) {
        this.construction = construction;
        this.consumer = consumer;
    }

    public void register(StubInvocationConsumer stubInvocationConsumer) {
        consumer.add(stubInvocationConsumer);
    }

    public MockedConstruction getMockedConstruction() {
        return construction;
    }

    @Override
    public void close() {
        construction.close();
    }
}
