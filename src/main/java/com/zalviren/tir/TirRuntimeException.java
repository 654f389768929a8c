package com.zalviren.tir;

/**
 * Runtime exception wrapping errors raised while loading a TIR program.
 */
public final class TirRuntimeException extends RuntimeException {
    /**
     * Used by loadString to turn Errors raised while loading into unchecked exceptions.
     */
    public TirRuntimeException(Throwable cause) {
        super(cause);
    }
}
