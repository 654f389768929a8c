// Plain stand-in for the host: the instrumenting agent's runtime sets this flag when
// instrumented user code catches a NullPointerException. No agent runs here, so it stays as the
// caller sets it.
package com.zalviren.cover.agent;

public final class ThreadStoppingAndExceptionHandlingRuntime {
    public static volatile boolean nullPointerCaught = false;

    private ThreadStoppingAndExceptionHandlingRuntime() {
    }
}
