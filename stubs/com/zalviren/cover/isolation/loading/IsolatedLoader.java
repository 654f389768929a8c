// Replacement for outside code: the host's lookup of the Mockito that a class loader of user
// code sees (TypeResolver2 first named it cover.mock.support.MockSupport; one class).
package com.zalviren.cover.isolation.loading;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;

import java.util.Optional;

import javax.annotation.Nullable;

public final class IsolatedLoader {
    @Nullable private final ClassLoader classLoader;
    @Nullable private Optional<MockitoProxy> mockitoProxy;

    private IsolatedLoader(@Nullable final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public static IsolatedLoader forClassLoader(@Nullable final ClassLoader classLoader) {
        return new IsolatedLoader(classLoader);
    }

    /** A Mockito proxy (one per IsolatedLoader) if org.mockito.Mockito loads from the class loader. */
    public synchronized Optional<MockitoProxy> getMockitoProxy() {
        if (mockitoProxy == null) {
            try {
                Class.forName("org.mockito.Mockito", false, classLoader);
                mockitoProxy = Optional.of(new MockitoProxy());
            } catch (ClassNotFoundException | LinkageError e) {
                mockitoProxy = Optional.empty();
            }
        }
        return mockitoProxy;
    }
}
