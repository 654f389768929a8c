package com.zalviren.tir;

import com.zalviren.util.TirUtil;

/**
 * Exception thrown when a Tir program is structurally invalid.
 */
public final class InvalidTirException extends RuntimeException {

    /**
     * Creates a invalid tir exception.
     *
     * @param message Causing error message.
     */
    public InvalidTirException(final String message) {
        super(message);
    }

    /**
     * Creates an invalid tir exception.
     *
     * @param program Program that caused this exception.
     * @param message Causing error message.
     */
    public InvalidTirException(final TirProgram program, final String message) {
        // The message is followed by a newline and the program's steps, so the dump includes every
        // step.
        super(message + "\n"
                + "Invalid TIR:\n" + TirUtil.joinExpressions(program.getSteps()));
    }

    /**
     * Creates an invalid tir exception.
     *
     * @param message The error message of the exception.
     * @param cause The throwable that caused the error.
     */
    public InvalidTirException(final String message, final Throwable cause) {
        // The cause is kept for the stack trace.
        super(message, cause);
    }
}
