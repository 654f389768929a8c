// Plain stand-in for the host: the handler SafeTimedExecutor runs the timed wait through, so that
// the caller decides what an exception turns into.
package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;

public interface ExceptionHandler<R> {
    /**
     * Runs the action (for SafeTimedExecutor: the wait for the result, which may throw
     * ExecutionException or TimeoutException) and gives its result, or the default value.
     */
    R run(Callable<R> action, R defaultValue);
}
