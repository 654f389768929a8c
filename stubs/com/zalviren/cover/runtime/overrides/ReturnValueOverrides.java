// Plain stand-in for the host: return values the host registers to replace what a method
// returns. None is registered here.
package com.zalviren.cover.runtime.overrides;

import com.zalviren.util.MethodSignature;

import java.util.Optional;

public final class ReturnValueOverrides {
    private ReturnValueOverrides() {
    }

    /** The value registered for the executable: never any. */
    public static Optional<Object> find(final MethodSignature executable) {
        return Optional.empty();
    }
}
