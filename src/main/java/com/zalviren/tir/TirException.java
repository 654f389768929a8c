package com.zalviren.tir;

import com.zalviren.methodutil.SymbolUtils;

/**
 * An exception that is thrown for an invalid {@link Tir}.
 */
public final class TirException extends RuntimeException {

  /**
   * Construct a {@link TirException} with the provided message.
   *
   * @param message the message
   */
  public TirException(final String message) {
    super(message);
  }

  /**
   * Construct a {@link TirException} with the provided message, followed by the steps of the invalid {@link Tir}.
   *
   * @param tir   the Tir model
   * @param error the message
   */
  public TirException(final Tir tir, final String error) {
    // Appends the Tir's formatted top-level steps to the message, each on its own line after an
    // "Invalid TIR:" header.
    super(error + "\nInvalid TIR:\n" + SymbolUtils.formatList(tir.getStepList().getChildren()));
  }

  /**
   * Construct a {@link TirException} with the provided message and {@link Throwable} cause.
   *
   * @param message the message
   * @param cause the {@link Throwable} cause of this error.
   */
  public TirException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
