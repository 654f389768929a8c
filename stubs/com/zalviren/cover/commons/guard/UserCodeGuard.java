// Plain stand-in for the host: marks the scope in which user code runs. The host guards that
// scope; this stand-in guards nothing.
package com.zalviren.cover.commons.guard;

public final class UserCodeGuard implements AutoCloseable {
    @Override
    public void close() {
    }
}
