// Plain stand-in for the host: runs a callable on a worker thread of its own with a time limit.
// No sandbox is applied. Whatever the callable makes that belongs to its thread (Mockito's static
// mocks) must be closed inside the callable.
package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class SafeTimedExecutor {
    private SafeTimedExecutor() {
    }

    /**
     * Runs the callable on a new worker thread and waits at most timeoutMs for its result. The wait
     * runs through the handler, so an exception of the callable (as ExecutionException) or the
     * timeout (as TimeoutException) reaches the handler, which gives the result. The worker is
     * interrupted when the wait ends.
     */
    public static <R> R run(final long timeoutMs, final Callable<R> callable,
            final ExceptionHandler<R> handler, final R defaultValue) {
        final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "safe-timed-executor");
            thread.setDaemon(true);
            return thread;
        });
        try {
            final Future<R> future = worker.submit(callable);
            return handler.run(() -> future.get(timeoutMs, TimeUnit.MILLISECONDS), defaultValue);
        } finally {
            worker.shutdownNow();
        }
    }
}
