// Plain stand-in for the host: runs an action and gives the fallback when a class can't be
// loaded or linked.
package com.zalviren.cover.sandbox.execution;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Callable;

public final class AbsorbLinkageErrors {
    private AbsorbLinkageErrors() {
    }

    /**
     * The action's result, or the fallback on a LinkageError or ClassNotFoundException. Other
     * exceptions pass: unchecked ones as they are, checked ones wrapped.
     */
    public static <T> T run(final Callable<T> action, final T fallback) {
        try {
            return action.call();
        } catch (LinkageError | ClassNotFoundException e) {
            return fallback;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
