// Plain stand-in for the host: the host switches its sandbox off while the tool's own code runs
// (e.g. Mockito making a mock). With no sandbox there is nothing to switch; the scope is empty.
package com.zalviren.cover.sandbox.execution;

import com.zalviren.fuzztest.shared.CriticalSection;

public final class ExecutionContext {
    private ExecutionContext() {
    }

    public static CriticalSection switchToCodeUnderOurControl() {
        return () -> {
        };
    }
}
