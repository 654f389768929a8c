// Replacement for outside code (the host's Spring proxy): Spring's transaction types as the
// user's class loader sees them; each is null when Spring is absent from that loader.
package com.zalviren.fuzztest.shared.proxy;

import javax.annotation.Nullable;

public final class IsolatedTypes {
    private final ClassLoader userClassLoader;

    public IsolatedTypes(final ClassLoader userClassLoader) {
        this.userClassLoader = userClassLoader;
    }

    @Nullable
    public Class<?> PlatformTransactionManager() {
        return load("org.springframework.transaction.PlatformTransactionManager");
    }

    @Nullable
    public Class<?> TransactionDefinition() {
        return load("org.springframework.transaction.TransactionDefinition");
    }

    @Nullable
    public Class<?> TransactionStatus() {
        return load("org.springframework.transaction.TransactionStatus");
    }

    @Nullable
    private Class<?> load(final String className) {
        try {
            return Class.forName(className, false, userClassLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
