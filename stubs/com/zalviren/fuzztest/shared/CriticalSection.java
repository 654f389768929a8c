// Plain stand-in for the host: the host's critical section, a scope closed without a checked
// exception (coverage, value and access recording in MethodInvoker are such scopes).
package com.zalviren.fuzztest.shared;

@FunctionalInterface
public interface CriticalSection extends AutoCloseable {
    @Override
    void close();
}
