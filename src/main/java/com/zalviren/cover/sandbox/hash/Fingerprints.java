package com.zalviren.cover.sandbox.hash;

import java.util.Objects;

import javax.annotation.Nullable;

/** Fingerprints of tests, to tell tests apart cheaply. */
public final class Fingerprints {
  private Fingerprints() {}

  /** The same inputs always give the same fingerprint. */
  public static int compute(
      @Nullable final String signature,
      final int first,
      final int second,
      final int stepCount,
      final boolean flag) {
    // Equal inputs give equal results, but different inputs can collide; a null signature hashes
    // as 0.
    return Objects.hash(signature, first, second, stepCount, flag);
  }
}
